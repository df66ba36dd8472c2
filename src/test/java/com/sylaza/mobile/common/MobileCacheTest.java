/*
 * Checks MobileCache through getInstance: a value stored under a key is visible through a second
 * getInstance call, remove drops that one key, and clear drops the rest.
 */
package com.sylaza.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileCacheTest {

	@Test
	public void cacheKeepsValuesUntilRemovedOrCleared() {
		MobileCache cache = MobileCache.getInstance();
		cache.put("staff", "S001");
		cache.put("area", "0351");
		assertEquals("S001", MobileCache.getInstance().get("staff"));
		cache.remove("staff");
		assertNull(cache.get("staff"));
		cache.clear();
		assertNull(cache.get("area"));
	}
}
