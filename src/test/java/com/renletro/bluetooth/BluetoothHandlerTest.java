/*
 * Tests BluetoothHandler's reading and sending over a Robolectric Bluetooth socket. Before each
 * test, connect() connects the handler to a shadow device and registers a listener that appends
 * every callback to events as text. It also takes the handler's socket field by reflection so the
 * tests can feed bytes as if the device had sent them. The handler handles input on a thread of
 * its own, so await polls events rather than checking once.
 */
package com.renletro.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renletro.event.CardEvent;
import com.renletro.event.KeyAction;
import com.renletro.util.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {
	/**
	 * A CopyOnWriteArrayList is used because the handler's reading thread adds events while the
	 * test thread reads them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private BluetoothHandler handler;
	private ShadowBluetoothSocket socket;

	@Before
	public void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		handler = new BluetoothHandler(RuntimeEnvironment.getApplication());
		handler.addListener(new ReaderListener() {
			public void onStart() {}
			public void onCardEvent(CardEvent e) { events.add("card:" + e); }
			public void onKeyEvent(KeyAction k) { events.add("key:" + k); }
			public void onData(String d) { events.add("data:" + d); }
			public boolean onDeviceConnecting(BluetoothDevice d) { return true; }
			public void onConnected() { events.add("connected"); }
			public void onStop() {}
			public void onError() {}
		});
		assertTrue(handler.connect(device));
		// The shadow of this socket gives the tests the input feeder and output sink for the
		// handler's connection.
		socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(handler, "socket"));
	}

	private void feed(String hex) throws Exception {
		feed(HexUtil.hexToBytes(hex));
	}

	private void feed(byte[] data) throws Exception {
		// Bytes written to the feeder appear on the input stream the handler reads from.
		OutputStream in = socket.getInputStreamFeeder();
		in.write(data);
		in.flush();
	}

	private void await(String event) throws Exception {
		// Checks up to 100 times, 20 ms apart (about two seconds), then the assert message lists
		// the events seen so far.
		for (int i = 0; i < 100 && !events.contains(event); i++)
			Thread.sleep(20);
		assertTrue(event + " in " + events, events.contains(event));
	}

	@Test
	public void cardKeyAndTrackEventsReachTheListener() throws Exception {
		assertTrue(handler.isConnected());
		// onConnected fired during connect in setup, before any data, so it is the first event.
		assertEquals("connected", events.get(0));
		feed("2401");
		await("card:INSERTED");
		feed("23fb23");
		await("key:EXIT");
		feed("233523");
		await("key:KEY");
		// A swipe arrives as ASCII text and must produce both a SWIPED card event and a data event
		// with the raw bytes in lowercase hex.
		String track = "%B6222020000000001^ZHANG SAN^2512?;6222020000000001=2512??MAGP";
		feed(track.getBytes("US-ASCII"));
		await("card:SWIPED");
		await("data:" + HexUtil.toHex(track.getBytes("US-ASCII"), track.length()).toLowerCase());
		// a PIN block ends in "?PINK"
		feed("12343f50494e4b");
		await("key:ENTER");
	}

	@Test
	public void transmitFramesWithXorAndReturnsTheSpacedHexReply() throws Exception {
		final InputStream sink = socket.getOutputStreamSink();
		final byte[] sent = new byte[4];
		// Acts as the device: reads the four bytes transmit writes, looping because one read may
		// return fewer, and then feeds the reply.
		Thread device = new Thread(() -> {
			try {
				int n = 0;
				while (n < 4)
					n += sink.read(sent, n, 4 - n);
				feed("3b0090");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		device.start();
		// transmit takes space-separated hex and returns the reply in lowercase hex, one byte per
		// group, separated by spaces.
		assertEquals("3b 00 90", handler.transmit("32 01"));
		device.join(2000);
		// The frame is a leading 0x02, the payload 32 01, then their XOR: 0x32 ^ 0x01 = 0x33.
		assertArrayEquals(new byte[] { 0x02, 0x32, 0x01, 0x33 }, sent);
	}
}
