/*
 * Provides one process-wide key/value cache. The single instance is built lazily. When the
 * application object already exists, it wraps that application's global cache map, so entries put
 * here are shared with it; otherwise it falls back to its own HashMap.
 */
package com.sylaza.mobile.common;

import com.sylaza.mobile.frame.IpuBasicApplication;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * <p>Title: MobileCache.java</p>
 * <p>Description: 全局缓存类</p>
 */
public final class MobileCache {

	private static MobileCache cache = null;
	private Map<String, Object> cacheMap = null;

	private MobileCache() {
		if (IpuBasicApplication.getInstance() != null) {
			cacheMap = IpuBasicApplication.getInstance().getGlobalCacheMap();
		} else {
			cacheMap = new HashMap<String, Object>();
		}
	}

	/**
	 * @return 单例对象
	 */
	public static MobileCache getInstance() {
		if (cache == null) {
			synchronized (MobileCache.class) {
				if (cache == null) {
					cache = new MobileCache();
				}
			}
		}
		return cache;
	}

	/**
	 * @return 按照指定的键值取出缓存对象
	 */
	public Object get(String key) {
		return cacheMap.get(key);
	}

	/**
	 * 创建缓存
	 */
	public void put(String key, Object value) {
		if (cacheMap != null) {
			cacheMap.put(key, value);
		}
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		if (cacheMap != null) {
			cacheMap.clear();
		}
	}

	/**
	 * 删除指定的缓存
	 */
	public void remove(String key) {
		// Keys mapped to null are left in place; only keys with a non-null value are removed.
		Object value = cacheMap.get(key);
		if (value != null) {
			cacheMap.remove(key);
		}
	}

}
