/*
 * Writes debug lines to standard output and errors to standard error.
 */
package com.ai.ipu.basic.util;

/**
 * IPU基础库的日志输出
 */
public class IpuLog {

	public static void debug(String msg) {
		System.out.println(msg);
	}

	public static void error(String msg, Throwable e) {
		System.err.println(msg);
		// A null throwable prints only the message.
		if (e != null) {
			e.printStackTrace();
		}
	}

}
