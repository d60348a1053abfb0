package com.dorleno.api;

import java.net.URLConnection;

public class ApiResponse<T> {

	int statusCode;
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
		return statusCode;
	}

	public boolean isSuccess() {
		// Any 2xx code counts as success. For example, 204 / 100 == 2, but 199 and 300 do not.
		return statusCode / 100 == 2;
	}

}
