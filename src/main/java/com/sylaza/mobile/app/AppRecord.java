/*
 * Detects the first launch by checking for a LAUNCHED entry in the APP_RECORD store kept through
 * SharedPrefHelper.
 */
package com.sylaza.mobile.app;

import android.content.ContextWrapper;

import com.sylaza.mobile.helper.SharedPrefHelper;

/**
 * 应用运行记录
 */
public class AppRecord {

	private static final String APP_RECORD = "APP_RECORD";
	private static final String LAUNCHED = "LAUNCHED";

	/**
	 * 是否首次启动：未记录过则记下本次并返回 true
	 */
	public static boolean isFirst(ContextWrapper context) {
		SharedPrefHelper helper = new SharedPrefHelper(context);
		if (helper.get(APP_RECORD, LAUNCHED) != null) {
			return false;
		}
		// The marker is recorded before returning, so later calls take the false branch once get
		// sees it.
		helper.put(APP_RECORD, LAUNCHED, "true");
		return true;
	}
}
