/*
 * Checks SwipeReader's event flow through Events, a ReadListener that appends a short label for
 * each callback so a test can compare the whole sequence at once. The first test runs b, then a
 * with track bytes, then b and a again with an empty buffer, and reads the state from c in
 * between. The second test builds two readers and checks which calls each one refuses after the
 * second reader calls e and a.
 */
package com.renletro.swipe2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeReaderTest {
	static class Events implements ReadListener {
		/**
		 * Labels keep only part of each argument: data as text of its first length bytes, errors
		 * by their enum name, messages by code only.
		 */
		final List<String> got = new ArrayList<>();
		public void onDecodeError(DecodeError e) { got.add("error:" + e); }
		public void onDataReceived(byte[] data, int length) { got.add("data:" + new String(data, 0, length)); }
		public void onDecodeDone() { got.add("done"); }
		public void onDecodeStart() { got.add("start"); }
		public void onClose() { got.add("close"); }
		public void onCancel() { got.add("cancel"); }
		public void onProgress(int p) { got.add("progress:" + p); }
		public void onWaiting() { got.add("waiting"); }
		public void onReady() { got.add("ready"); }
		public void onMessage(int code, String m) { got.add("message:" + code); }
	}

	@Test
	public void swipeEventsReachTheListener() {
		Events events = new Events();
		SwipeReader reader = new SwipeReader(RuntimeEnvironment.getApplication(), events);
		assertTrue(reader.b());
		assertEquals(ReadState.STATE_WAITING_FOR_DEVICE, reader.c());
		// A non-empty swipe returns the state to STATE_IDLE. An empty buffer still returns true
		// but ends in DECODE_SWIPE_FAIL.
		assertTrue(reader.a(";6222020000000001=2512?".getBytes()));
		assertEquals(ReadState.STATE_IDLE, reader.c());
		assertTrue(reader.b());
		assertTrue(reader.a(new byte[0]));
		assertEquals(List.of("ready", "waiting", "start", "data:;6222020000000001=2512?", "done", "waiting", "start",
				"error:DECODE_SWIPE_FAIL"), events.got);
	}

	@Test
	public void aSecondReaderTakesOverAndReleaseEndsBoth() {
		Events first = new Events();
		Events second = new Events();
		SwipeReader one = new SwipeReader(RuntimeEnvironment.getApplication(), first);
		SwipeReader two = new SwipeReader(RuntimeEnvironment.getApplication(), second);
		assertTrue(one.b());
		// The second listener already holds ready and waiting after the first reader's b, and its
		// own b then returns false.
		assertEquals(List.of("ready", "waiting"), second.got);
		assertFalse(two.b());
		two.e();
		assertFalse(one.f());
		two.a();
		// After two's e and a, only the second listener gets cancel and close. The first reader
		// then refuses b and a and stays idle.
		assertEquals(List.of("ready", "waiting", "cancel", "close"), second.got);
		assertFalse(one.b());
		assertFalse(one.a(new byte[] { 1 }));
		assertEquals(ReadState.STATE_IDLE, one.c());
	}
}
