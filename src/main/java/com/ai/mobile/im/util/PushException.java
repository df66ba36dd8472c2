/*
 * Unchecked exception for the push framework; besides the message and cause forms, one constructor
 * joins a message with detail text.
 */
package com.ai.mobile.im.util;

/**
 * 推送框架异常
 */
public class PushException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PushException(Throwable cause) {
		super(cause);
	}

	public PushException(String message) {
		super(message);
	}

	public PushException(String message, Throwable cause) {
		super(message, cause);
	}

	public PushException(String message, String exceptionInfo) {
		// E.g. ("connect", "timeout") gives the message connect:timeout.
		super(message + ":" + exceptionInfo);
	}
}
