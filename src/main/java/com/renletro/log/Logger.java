/*
 * Static logging facade. debug and info go only to logcat, tagged with the class's simple name. A
 * throwable is sent to logcat and its full stack trace is also written to error_log through one
 * shared LogWriter.
 */
package com.renletro.log;

import android.os.Environment;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 日志：debug/info 只进 logcat；异常另写入 error_log 文件（外部存储挂载时） */
public final class Logger {
	private static final LogWriter writer = new LogWriter();

	public static void debug(Class cls, String msg) {
		Log.d(cls.getSimpleName(), msg);
	}

	public static void info(Class cls, String msg) {
		Log.i(cls.getSimpleName(), msg);
	}

	public static void log(Class cls, Throwable t) {
		log(cls.getSimpleName(), t);
	}

	public static void log(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t.getMessage()), t);
		// Nothing is written to the file when storage is not mounted; the logcat entry is already
		// made.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		try {
			writer.write(new LogRecord("error_log", new String[] { tag, sw.toString() }));
		} catch (Exception e) {
			Log.e("Logger", "write error_log failed", e);
		}
	}
}
