/*
 * Opens the webviewCache.db database through BasicDao and deletes rows from its cache table by
 * url.
 */
package com.sylaza.mobile.common.db;

import android.content.Context;

public class MobileWebCacheDB extends BasicDao {

	/* 表名 */
	private final String CACHE_TABLE = "cache";
	/* 列名 */
	private final String URL_COLUMN = "url";
	private final String FILEPATH_COLUMN = "filepath";
	private final String LASTMODIFY_COLUMN = "lastmodify";

	public MobileWebCacheDB(Context context) {
		super(context, "webviewCache.db");
	}
	
	/**
	 * Returns true only when delete reports at least one removed row; an unknown url gives false.
	 */
	public boolean deleteCacheRecord(String url) {
		return delete(CACHE_TABLE, URL_COLUMN, new String[] { url }) > 0;
	}
}
