/*
 * Runs BluetoothReader under Robolectric against the CardReaderDevice and the photo server set up
 * by ReaderTestBase. Each test registers the reader by MAC, and the device object answers on that
 * RFCOMM socket's streams. The test then reads an ID card or runs SIM jobs. Outcomes are checked
 * in two ways: through the returned string (JSON on success, a numeric code on failure) and
 * through the message codes the reader posts to the shared handler.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import java.net.ServerSocket;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest extends ReaderTestBase {

	static final String MAC = "00:11:22:33:44:55";

	BluetoothReader reader;

	/**
	 * The device must be attached before registerBlueCard, so plugIn runs for every test. Waiting
	 * on the reader thread keeps a test from starting while that thread is still running.
	 */
	@Before
	public void setUp() throws Exception {
		reader = new BluetoothReader(handler, app);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(port);
		plugIn();
		awaitReaderThread();
	}

	/** A fresh reader socket served by the device stand-in. */
	void plugIn() throws Exception {
		// Resetting the shadow device state makes the next socket a new one. Its output sink and
		// input feeder go to the device, which reads what the reader writes and feeds back
		// answers.
		ShadowBluetoothDevice.reset();
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		device.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
	}

	@After
	public void tearDown() {
		reader.OnDestroy();
	}

	@Test
	public void readCardSyncReturnsTheCardAsJsonWithTheDecodedPhoto() throws Exception {
		// The photo server must be listening on port + 2 before the read, because the returned
		// JSON carries the decoded photo.
		startPhotoServer();
		assertTrue(reader.registerBlueCard(MAC));

		JSONObject card = new JSONObject(reader.readCard_Sync());

		assertEquals("张三", card.getString("name"));
		assertEquals("男", card.getString("sex"));
		assertEquals("汉", card.getString("ethnicity"));
		assertEquals("1990 年 01 月 02 日", card.getString("birth"));
		assertEquals("北京市东城区景山前街4号", card.getString("address").trim());
		assertEquals("110101199001021234", card.getString("cardNo"));
		assertEquals("北京市公安局东城分局", card.getString("authority"));
		assertEquals("2020.01.01-2030.01.01", card.getString("period"));
		assertEquals("0123456789ABCDEF", card.getString("Uuid"));
		assertEquals("SIGNATURE", card.getString("SignStr"));
		// picwlt holds the 1024 raw photo bytes as a JSON array. pictureBase64 is the decoded
		// image, checked here by its "BM" header.
		assertEquals(1024, card.getJSONArray("picwlt").length());
		byte[] photo = Base64.decode(card.getString("pictureBase64"), Base64.DEFAULT);
		assertEquals("BM", new String(photo, 0, 2, "US-ASCII"));
		assertEquals("0123456", reader.getSerialNumber());
		// Each of these message codes must reach the handler within delivered's five-second wait.
		for (int what : new int[] { 112, 10000001, 30000003, 40000004 }) {
			assertTrue(delivered(what));
		}
	}

	@Test
	public void readCardSyncReturnsTheCheckCodeTrailerInsteadOfTheSignature() throws Exception {
		startPhotoServer();
		// With a check code set on the device, the JSON carries it under checkcode and leaves
		// SignStr out.
		device.useCheckCode("0123456789abcdef0123456789abcdef");
		assertTrue(reader.registerBlueCard(MAC));

		JSONObject card = new JSONObject(reader.readCard_Sync());

		assertEquals("0123456789abcdef0123456789abcdef", card.getString("checkcode"));
		assertFalse(card.has("SignStr"));
		assertEquals("张三", card.getString("name"));
	}

	@Test
	public void simJobsTalkToTheSimThroughTheReader() throws Exception {
		// The reader is expected to turn these nine bytes into the 15-digit string that readIMSI
		// returns below.
		device.imsi = new byte[] { 0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, 0x09 };
		assertTrue(reader.registerBlueCard(MAC));
		assertTrue(reader.SimInit());
		assertEquals("9f17", reader.TransmitCard("A0A40000023F00"));
		assertEquals("460001234567890", reader.readIMSI());
		// After the IMSI file is made all 0xFF, readSimICCID still returns 0 and fills the 20-byte
		// buffer with ASCII digits.
		device.imsi = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		byte[] iccid = new byte[20];
		assertEquals(0, reader.readSimICCID(iccid));
		assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));

		// A second registerBlueCard needs a new socket, so the device is attached again first.
		plugIn();
		assertTrue(reader.registerBlueCard(MAC));
		device.imsi = new byte[9];
		assertTrue(reader.writeSimCard("460001234567899", "+8613800000000"));
		// The stored file equals the one read earlier except for its last byte, just as the
		// written IMSI differs from the read one only in its last digit.
		assertArrayEquals(new byte[] { 0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, (byte) 0x99 }, device.imsi);
		// device.apdus records every APDU the device received. This checks the exact update
		// command produced for the second writeSimCard argument.
		assertTrue(device.apdus.contains("A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF0891683108000000F0FFFFFFFFFFFF"));
	}

	@Test
	public void readFailsWithMinusOneWhenTheSecureModuleServerIsNotSet() throws Exception {
		// With no server address, the read returns "-1" and posts 90000001.
		reader.setServerAddress(null);
		assertTrue(reader.registerBlueCard(MAC));

		assertEquals("-1", reader.readCard_Sync());
		assertTrue(delivered(90000001));
	}

	@Test
	public void readFailsWithTwoWhenTheCardIsTakenAway() throws Exception {
		device.cardPresent = false;
		assertTrue(reader.registerBlueCard(MAC));

		assertEquals("2", reader.readCard_Sync());
		assertTrue(delivered(90000009));
	}

	@Test
	public void readFailsWithFiveWhenThePhotoServerIsDown() throws Exception {
		// No photo server is started here, so nothing listens on port + 2. The read returns "5";
		// 30000003 is posted but 40000004 is not.
		assertTrue(reader.registerBlueCard(MAC));

		assertEquals("5", reader.readCard_Sync());
		assertTrue(delivered(30000003));
		assertFalse(delivered(40000004));
	}

	@Test
	public void readFailsWithFiveWhenThePhotoServerRefusesThePhoto() throws Exception {
		// The refusing server answers the photo request with status 2. It is closed in finally so
		// its port is freed even if an assertion fails.
		final ServerSocket refusing = startRefusingPhotoServer();
		try {
			assertTrue(reader.registerBlueCard(MAC));

			assertEquals("5", reader.readCard_Sync());
		} finally {
			refusing.close();
		}
	}
}
