/*
 * Static logging front end over android.util.Log where the caller supplies the tag, and the public
 * enabled flag silences every level at once.
 */
package com.pelvobex.SYDReader;

import android.util.Log;

/**
 * 日志输出, 经 android.util.Log. enabled 为总开关, debugEnabled 打开额外的控制台调试输出.
 */
public final class DebugLog {
    public static boolean enabled = true;
    public static boolean debugEnabled = false;

    public static void verbose(String tag, String msg) {
        if (enabled) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }

    /**
     * log writes at INFO level, the same as info.
     */
    public static void log(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }
}
