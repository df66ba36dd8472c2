/*
 * Runs SRBtPosReader against an emulated Bluetooth IC reader, using Robolectric's shadow socket
 * with a SimCard answering the APDUs. attachReader reaches the reader's socket by reflection and
 * starts a thread that reads each frame the reader writes and writes a reply back. The tests check
 * that queryImsi succeeds once and leaves the reader closed, and that a bad address is refused
 * without any APDU reaching the card.
 */
package sunrise.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.renletro.icardreader.tools.SimCard;
import com.renletro.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SRBtPosReaderTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final SimCard card = new SimCard("89860112345678901234");

	/**
	 * The Bluetooth IC reader: "02" + payload + xor in, raw reply out; 3201 power on, 3202 off, 3203 + APDU.
	 * Returns the socket it is attached to.
	 */
	private BluetoothSocket attachReader(SRBtPosReader reader) {
		Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "reader"), "handler");
		BluetoothSocket linked = ReflectionHelpers.getField(handler, "socket");
		ShadowBluetoothSocket socket = shadowOf(linked);
		Thread device = new Thread(() -> {
			try {
				InputStream in = socket.getOutputStreamSink();
				OutputStream out = socket.getInputStreamFeeder();
				byte[] buf = new byte[512];
				int n;
				// Each read is taken as one whole frame, and a read of 0 or less ends the loop.
				// The hex payload skips the first byte and the last byte.
				while ((n = in.read(buf)) > 0) {
					String payload = HexUtil.toHex(buf, 1, n - 2);
					// The reply depends on the payload: 3201 gets two fixed bytes, 3203 passes the
					// rest of the payload to the card and returns its answer, and anything else
					// gets 90 00.
					byte[] reply = payload.equals("3201") ? new byte[] { 0x3B, 0x00 }
							: payload.startsWith("3203") ? card.apply(HexUtil.hexToBytes(payload.substring(4)))
									: new byte[] { (byte) 0x90, 0x00 };
					out.write(reply);
					out.flush();
				}
			} catch (Exception e) {
				// socket dropped
			}
		});
		// Marked as a daemon so that a thread still blocked on read cannot keep the test JVM
		// running.
		device.setDaemon(true);
		device.start();
		return linked;
	}

	@Test
	public void queryImsiOverBluetoothThenTheReaderIsClosed() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SRBtPosReader reader = new SRBtPosReader(RuntimeEnvironment.getApplication());
		assertTrue(reader.registerBluePos(MAC));
		BluetoothSocket socket = attachReader(reader);
		// The first query returns "0", and the card's log shows the read it received. Afterwards
		// the socket is no longer connected.
		assertEquals("0", reader.queryImsi());
		assertTrue(card.apdus.contains("A0B0000009"));
		assertFalse(socket.isConnected());
		// queryImsi closed the reader: the next call needs a new registerBluePos
		assertEquals("-3", reader.queryImsi());
		assertEquals(-3, reader.writeIMSI("460011234567890"));
		assertFalse(reader.writeSimCard("460011234567890", "13800138000"));
	}

	@Test
	public void readerRejectsABadAddress() {
		SRBtPosReader reader = new SRBtPosReader(RuntimeEnvironment.getApplication());
		// A malformed MAC is refused, a later read returns -1, and the card's APDU log stays
		// empty.
		assertFalse(reader.registerBluePos("not-a-mac"));
		assertEquals(-1, reader.readSimICCID(new byte[20]));
		assertEquals(Arrays.asList(), card.apdus);
	}
}
