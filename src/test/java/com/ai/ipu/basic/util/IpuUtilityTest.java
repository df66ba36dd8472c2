/*
 * Checks how IpuUtility.error turns any Throwable into an IpuBaseException, and how
 * getBottomMessage reads the deepest cause.
 */
package com.ai.ipu.basic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpuUtilityTest {

	@Test
	public void errorWrapsForeignThrowablesAndRethrowsIpuOnesUnchanged() {
		IOException io = new IOException("disk");
		try {
			IpuUtility.error(io);
			fail();
		} catch (IpuBaseException e) {
			// A foreign exception is wrapped, with the IOException itself as the cause.
			assertSame(io, e.getCause());
		}
		IpuBaseException own = new IpuBaseException("own");
		try {
			IpuUtility.error(own);
			fail();
		} catch (IpuBaseException e) {
			assertSame(own, e);
		}
	}

	@Test
	public void bottomMessageComesFromTheInnermostCause() {
		// The cause chain runs outer to middle to root cause, and the innermost message is the one
		// returned.
		Exception e = new IpuBaseException("outer", new RuntimeException("middle", new IOException("root cause")));
		assertEquals("root cause", IpuUtility.getBottomMessage(e));
	}
}
