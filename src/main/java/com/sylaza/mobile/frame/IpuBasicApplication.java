/*
 * Stores the application object in a static field when it is created and exposes one in-memory map
 * that the whole process shares.
 */
package com.sylaza.mobile.frame;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用对象：持有全局内存缓存
 */
public class IpuBasicApplication extends Application {

	private static IpuBasicApplication instance;

	/**
	 * The shown writes to this map happen on the UI thread, through WadeMobileClient's
	 * setMemoryCache action.
	 */
	private Map<String, Object> globalCacheMap = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Until onCreate runs, getInstance returns null.
		instance = this;
	}

	public static IpuBasicApplication getInstance() {
		return instance;
	}

	public Map<String, Object> getGlobalCacheMap() {
		return globalCacheMap;
	}
}
