/*
 * Thin wrappers over android.util.Log that pass String.valueOf(msg), so a null message logs as
 * "null".
 */
package com.sylaza.mobile.common;

import android.util.Log;

/**
 * 框架日志
 */
public class MobileLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
