/*
 * Holds an API call's status code, connection, typed payload, raw data and message.
 */
package com.dorleno.api;

import java.net.URLConnection;

public class ApiResponse<T> {

	int code;
	URLConnection connection;
	T data;
	Object rawData;
	String message;

	public T getData() {
		return data;
	}

	void setData(Object data) {
		this.data = (T) data;
	}

	public int getStatusCode() {
		return code;
	}

	/**
	 * Integer division maps 200 to 299 to 2, so 204 succeeds and 302 fails.
	 */
	public boolean isSuccessful() {
		return code / 100 == 2;
	}

}
