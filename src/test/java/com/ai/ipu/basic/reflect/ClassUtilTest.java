/*
 * Checks ClassUtil's two probes for a non-final field. isExistField looks at the given class only,
 * while checkExistField also searches its superclasses.
 */
package com.ai.ipu.basic.reflect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassUtilTest {

	static class Constants {
		public static final String NAME = "n";
		final int size = 1;
	}

	static class Base {
		static String state;
	}

	static class Derived extends Base {
		static final int LIMIT = 3;
	}

	@Test
	public void nonFinalFieldIsFoundInTheClassOrAnySuperclass() {
		assertFalse(ClassUtil.checkExistField(Constants.class));
		// Derived declares only the final LIMIT, so it fails on its own. Base's non-final state is
		// found through the superclass.
		assertFalse(ClassUtil.isExistField(Derived.class));
		assertTrue(ClassUtil.checkExistField(Derived.class));
	}
}
