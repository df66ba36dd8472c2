/*
 * Exercises IpuThread through its execute, callback and error hooks, together with the
 * IpuThreadManager registry. The tests cover a timeout watchdog, how two workers sharing a name
 * are keyed, and destroy interrupting running work. Workers block on latches so the test decides
 * when they finish. Callbacks count down a latch that the test waits on for at most 5 seconds.
 */
package com.ai.ipu.basic.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpuThreadTest {

	@Test
	public void watchdogStopsAThreadThatOutrunsItsTimeout() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean status = new AtomicBoolean(true);
		// The 200 passed with the name is the limit execute may run. The 10-second sleep outruns
		// it, so callback must report false well within 5 seconds.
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

	/**
	 * A single static field holds the manager, so every test in this class queries the same
	 * instance.
	 */
	private static final IpuThreadManager MANAGER = IpuThreadManager.getInstance();

	/** A worker that waits for release, then reports its status; errors are kept. */
	private static IpuThread worker(String name, final CountDownLatch release, final CountDownLatch done,
			final AtomicBoolean status, final AtomicReference<Exception> error) {
		return new IpuThread(name) {
			protected void execute() throws Exception {
				release.await();
			}
			protected void callback(boolean s) {
				status.set(s);
				done.countDown();
			}
			protected void error(Exception e) {
				error.set(e);
			}
		};
	}

	private static void awaitRegistered(String key, Thread t) throws InterruptedException {
		// Polls every 10 ms for up to 200 rounds, about 2 seconds, until the manager maps key to
		// t.
		for (int i = 0; i < 200 && MANAGER.getThread(key) != t; i++) {
			Thread.sleep(10);
		}
		assertSame(t, MANAGER.getThread(key));
	}

	@Test
	public void sameNamedWorkersKeepSeparateKeysAndLeaveTheManagerWhenDone() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(2);
		AtomicBoolean status = new AtomicBoolean(false);
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		IpuThread first = worker("job", release, done, status, error);
		first.start();
		awaitRegistered("job", first);
		IpuThread second = worker("job", release, done, status, error);
		second.start();
		// The second worker has had 50 ms to register, yet "job" still maps to the first, so the
		// second must sit under another key.
		Thread.sleep(50);
		assertSame(first, MANAGER.getThread("job"));
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(status.get());
		assertNull(error.get());
		// Waits for the first thread to end before checking that its entry is gone.
		first.join(1000);
		assertNull(MANAGER.getThread("job"));
	}

	@Test
	public void destroyInterruptsRunningWorkers() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		IpuThread t = worker("stopall", new CountDownLatch(1), done, new AtomicBoolean(), error);
		t.start();
		awaitRegistered("stopall", t);
		MANAGER.destroy();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// callback still ran after the interruption, and the InterruptedException raised while
		// waiting on the latch reached error.
		assertEquals(InterruptedException.class, error.get().getClass());
		assertNull(MANAGER.getThread("stopall"));
	}
}
