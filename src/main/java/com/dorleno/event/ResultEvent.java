/*
 * Result event built one of two ways: with a success flag and a message, or with success and retry
 * flags and an error object. The first constructor leaves error null and sets retry false, while
 * the second leaves message null, so receivers must check which one is present.
 */
package com.dorleno.event;

import com.dorleno.entity.ErrorResponseObject;

/**
 * 操作结果事件
 */
public class ResultEvent {
	private boolean success;

	private boolean retry;

	private ErrorResponseObject error;

	private String message;

	public ResultEvent(boolean success, String message) {
		this.success = success;
		this.retry = false;
		this.message = message;
	}

	public ResultEvent(boolean success, boolean retry, ErrorResponseObject error) {
		this.success = success;
		this.retry = retry;
		this.error = error;
	}

	public ErrorResponseObject getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public boolean getSuccess() {
		return success;
	}

	public boolean getRetry() {
		return retry;
	}
}
