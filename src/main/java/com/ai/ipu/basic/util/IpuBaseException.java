/*
 * Unchecked exception for the IPU library, built from a message, a cause or both.
 */
package com.ai.ipu.basic.util;

/**
 * IPU框架库的基础异常
 */
public class IpuBaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IpuBaseException(String msg) {
		super(msg);
	}

	public IpuBaseException(Throwable e) {
		super(e);
	}

	public IpuBaseException(String msg, Throwable e) {
		super(msg, e);
	}

}
