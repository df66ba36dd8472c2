/*
 * Checks that ThreadLocalManager hands out one ThreadLocal per name and that its values stay per
 * thread.
 */
package com.ai.ipu.basic.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadLocalManagerTest {

	@Test
	public void oneThreadLocalPerNameWithValuesPerThread() throws Exception {
		ThreadLocal<String> user = ThreadLocalManager.getThreadLocal("user", String.class);
		user.set("main");
		assertSame(user, ThreadLocalManager.getThreadLocal("user"));

		final AtomicReference<String> seen = new AtomicReference<String>("unset");
		Thread other = new Thread() {
			public void run() {
				// The new thread sees null, not "main". Its own set and its call to removes()
				// affect only that thread.
				seen.set(ThreadLocalManager.getThreadLocal("user", String.class).get());
				ThreadLocalManager.getThreadLocal("user", String.class).set("other");
				ThreadLocalManager.removes();
			}
		};
		other.start();
		other.join(2000);
		assertNull(seen.get());
		assertEquals("main", user.get());

		// remove clears the value held by the calling thread, so user.get() turns null.
		ThreadLocalManager.remove("user");
		assertNull(user.get());
	}
}
