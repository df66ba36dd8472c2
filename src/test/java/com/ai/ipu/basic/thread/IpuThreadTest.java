package com.ai.ipu.basic.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpuThreadTest {

	@Test
	public void watchdogStopsAThreadThatOutrunsItsTimeout() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean status = new AtomicBoolean(true);
		new IpuThread("slow", 200) {
			protected void execute() throws Exception {
				Thread.sleep(10000);
			}
			protected void callback(boolean s) {
				status.set(s);
				done.countDown();
			}
			protected void error(Exception e) {
			}
		}.start();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertFalse(status.get());
	}
}
