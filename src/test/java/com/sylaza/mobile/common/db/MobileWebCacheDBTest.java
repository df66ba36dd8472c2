/*
 * Checks that MobileWebCacheDB removes only the given URL's row from the WebView cache database
 * and reports whether a row went. The test builds webviewCache.db with a two-row cache table
 * itself, then reopens it afterwards to count what is left.
 */
package com.sylaza.mobile.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileWebCacheDBTest {

	@Test
	public void deletesOnlyTheRecordOfThatUrl() {
		Context context = RuntimeEnvironment.getApplication();
		// the WebView's cache database, as the system WebView keeps it
		SQLiteDatabase db = context.openOrCreateDatabase("webviewCache.db", 0, null);
		db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY, url TEXT, filepath TEXT, lastmodify TEXT)");
		// Two rows with different URLs; only the a.html row may be deleted.
		db.execSQL("INSERT INTO cache (url, filepath) VALUES ('http://127.0.0.1/a.html', 'a1'), ('http://127.0.0.1/b.html', 'b1')");
		db.close();

		MobileWebCacheDB cache = new MobileWebCacheDB(context);
		assertTrue(cache.deleteCacheRecord("http://127.0.0.1/a.html"));
		// The row is already gone, so the second delete of the same URL returns false.
		assertFalse(cache.deleteCacheRecord("http://127.0.0.1/a.html"));

		db = context.openOrCreateDatabase("webviewCache.db", 0, null);
		// One row is left, the b.html row.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "cache"));
		db.close();
	}
}
