/*
 * Sends SDK messages to android.util.Log under one fixed tag at four levels, gated by a static
 * debug flag that starts enabled and is changed through setDebug.
 */
package com.cyrelio.sdk.utils;

import android.util.Log;

/**
 * SDK 日志，enableLog(false) 后不再输出。
 */
public class LogUtils {
    private static final String TAG = "KaerReadClient";
    private static boolean debug = true;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (debug) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (debug) Log.e(TAG, msg);
    }
}
