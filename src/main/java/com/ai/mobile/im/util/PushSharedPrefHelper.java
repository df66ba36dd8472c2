/*
 * Stores and reads string values in private SharedPreferences files named by the caller.
 */
package com.ai.mobile.im.util;

import android.content.Context;

/**
 * 推送框架的 SharedPreferences 存取, 按文件名和键存为字符串(与框架的 SharedPrefHelper 存法相同)
 */
public class PushSharedPrefHelper {

	public static void put(Context context, String fileName, String key, String value) {
		// commit writes synchronously, so the value is persisted when put returns.
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String get(Context context, String fileName, String key) {
		// A missing key yields null.
		return get(context, fileName, key, null);
	}

	public static String get(Context context, String fileName, String key, String defValue) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
	}
}
