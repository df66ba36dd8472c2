/*
 * Unchecked exception for framework errors. The Throwable constructor reuses the cause's message.
 */
package com.sylaza.mobile.common;

/**
 * 框架运行时异常
 */
public class MobileException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MobileException(String message) {
		super(message);
	}

	public MobileException(Throwable cause) {
		// cause must be non-null, because its message is read before super runs.
		super(cause.getMessage(), cause);
	}
}
