/*
 * Thin static wrappers over android.util.Log: d and debug both log at debug level, trace at
 * verbose and error at error level.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.util.Log;

/**
 * 读卡器日志: d 为普通日志, debug 为调试数据(收发的报文), trace 为底层收发跟踪, error 为错误.
 */
public class DeviceLog {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void trace(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
