/*
 * Loads the ipu_conf bundle into Conf's public static fields, matched by field name.
 */
package com.ai.ipu.basic.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceBundleUtilTest {

	public static class Conf {
		public static String DB_URL;
		public static String DB_USER;
		public static String TIMEOUT;
		/**
		 * This starts at "8" to show that a key missing from the bundle sets the field to null
		 * instead of keeping the default.
		 */
		public static String POOL_SIZE = "8";
	}

	@Test
	public void fieldsTakeValuesUnderEachKeyFormAndMissingKeysClearDefaults() throws Exception {
		ResourceBundleUtil.initialize("com/ai/ipu/basic/file/ipu_conf", Conf.class);
		assertEquals("jdbc:test", Conf.DB_URL);
		assertEquals("scott", Conf.DB_USER);
		assertEquals("30", Conf.TIMEOUT);
		assertNull(Conf.POOL_SIZE);
	}
}
