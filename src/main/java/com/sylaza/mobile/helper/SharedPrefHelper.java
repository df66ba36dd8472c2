/*
 * Reads and writes string and boolean values in private SharedPreferences files, with the file
 * name given on each call.
 */
package com.sylaza.mobile.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * SharedPreferences 读写：按文件名与键存取
 */
public class SharedPrefHelper {

	private ContextWrapper context;

	public SharedPrefHelper(ContextWrapper context) {
		this.context = context;
	}

	private SharedPreferences getPref(String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String get(String fileName, String key) {
		return get(fileName, key, null);
	}

	public String get(String fileName, String key, String defValue) {
		return getPref(fileName).getString(key, defValue);
	}

	public Map<String, Object> getAll(String fileName) {
		// Returns a copy, so callers can modify the map without affecting the stored preferences.
		return new HashMap<String, Object>(getPref(fileName).getAll());
	}

	public void put(String fileName, String key, Object value) {
		SharedPreferences.Editor editor = getPref(fileName).edit();
		// Only Boolean keeps its type: numbers and other objects are stored as their toString text
		// and read back as strings by get, so 42 becomes "42".
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes synchronously and blocks the calling thread until the file is saved.
		editor.commit();
	}
}
