/*
 * Resolves the bw-log directory on external storage and creates it when it is missing.
 */
package com.renletro.util;

import android.os.Environment;

import java.io.File;

public final class FileUtils {
	/** 异常日志目录 <外部存储>/bw-log；外部存储未挂载时为 null */
	public static File getLogDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), "bw-log");
		// The mkdirs result is ignored; it is false when the directory already exists.
		dir.mkdirs();
		return dir;
	}
}
