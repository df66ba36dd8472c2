/*
 * Static helpers that find the innermost cause of an exception and rethrow failures as
 * IpuBaseException.
 */
package com.ai.ipu.basic.util;

/**
 * 
 * IPU框架库的工具类
 *
 */

public class IpuUtility {
	
	/**
	 * e must not be null. For A caused by B caused by C, this returns C's message.
	 */
	public static String getBottomMessage(Throwable e) {
		Throwable throwable = getBottomException(e);
		return throwable.getMessage();
	}

	/**
	 * Follows getCause recursively until a throwable has no cause.
	 */
	private static Throwable getBottomException(Throwable e) {
		Throwable throwable = null;
		if (e == null) {
			throwable = null;
		} else if (e.getCause() != null) {
			throwable = getBottomException(e.getCause());
		} else {
			throwable = e;
		}
		return throwable;
	}
	
	/**
	 * 进行异常抛出的简单处理
	 * 
	 * @param ex
	 * 			抛出的异常
	 */
	public static void error(Throwable ex) {
		// An IpuBaseException is rethrown unchanged so it is not wrapped twice; each error
		// overload always throws.
		if (ex instanceof IpuBaseException) {
			throw (IpuBaseException) ex;
		} else {
			throw new IpuBaseException(ex);
		}
	}
	
	/**
	 * 进行异常抛出的简单处理
	 * 
	 * @param msg
	 *            抛出异常的消息
	 * @param ex
	 *            抛出的异常
	 */
	public static void error(String msg, Throwable ex) {
		throw new IpuBaseException(msg, ex);
	}

	/**
	 * 进行异常抛出的简单处理
	 * 
	 * @param msg
	 * 			抛出异常的消息
	 */
	public static void error(String msg) {
		throw new IpuBaseException(msg);
	}
}
