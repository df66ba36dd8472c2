/*
 * Tests two ways a MobileThread worker is stopped: a timeout passed to the constructor, and
 * MobileThreadManage.destroy. Each worker reports through callback, which counts down a latch the
 * test waits on for up to five seconds; error is left empty. In the first test the 200 ms timeout
 * cuts the 10-second sleep short, and callback must receive false.
 */
package com.sylaza.mobile.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileThreadTest {

	@Test
	public void watchdogStopsAWorkerThatOutrunsItsTimeout() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean status = new AtomicBoolean(true);
		new MobileThread("slow", 200) {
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

	@Test
	public void destroyInterruptsEveryRunningWorker() throws Exception {
		final CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
		new MobileThread("worker") {
			protected void execute() throws Exception {
				started.countDown();
				Thread.sleep(10000);
			}

			protected void callback(boolean s) {
				done.countDown();
			}

			protected void error(Exception e) {
			}
		}.start();
		// destroy is called only after execute has begun, so there is a running worker to
		// interrupt.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		MobileThreadManage.getInstance().destroy();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// After destroy, the manager no longer returns a thread under the name "worker".
		assertNull(MobileThreadManage.getInstance().getThread("worker"));
	}
}
