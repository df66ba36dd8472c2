/*
 * Holds an immutable pair of a numeric status code and a message, and exposes only the code for
 * reading.
 */
package com.renletro.result;

public class ResultStatus {
	private final int code;
	private final String message;

	public ResultStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}
}
