/*
 * Persists string key-value pairs in a Properties file. In mode 0, save reads the existing file
 * through load so one key is merged into the rest, then rewrites the whole file.
 */
package com.renletro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

/** 键值文件（Properties 格式），保存脚本结果、冲正数据等 */
public final class ScriptStore {
	/**
	 * The file used by the two-argument save.
	 */
	static String defaultPath = "/data/data/com.android.cuppos_aidl/ScriptStore.dat";

	/** 文件不存在或读不出时返回 null */
	public static HashMap load(String path) {
		File file = new File(path);
		// A missing path or a directory gives null rather than an empty map.
		if (!file.isFile())
			return null;
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		// Copies the loaded entries into a plain HashMap for callers.
		return new HashMap(p);
	}

	/** mode 0 在原文件上更新该键，其他值先清空原文件 */
	public static boolean save(int mode, String path, String key, String value) {
		Properties p = new Properties();
		// When load returns null in mode 0, the file is rewritten holding just the new key.
		HashMap old = mode == 0 ? load(path) : null;
		if (old != null)
			p.putAll(old);
		// setProperty throws NullPointerException for a null key or value. It sits before the try
		// block, so that exception reaches the caller instead of returning false.
		p.setProperty(key, value);
		try {
			// getParentFile is null for a path with no directory part; the resulting exception is
			// caught and reported as false.
			new File(path).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean save(String key, String value) {
		return save(0, defaultPath, key, value);
	}
}
