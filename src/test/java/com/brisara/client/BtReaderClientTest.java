/*
 * Runs BtReaderClient under Robolectric with ShadowBtReaderClient and a ReaderDeviceStandIn that
 * answers frames for the given MAC. Most tests bring the link up directly with linkUp, queue the
 * device's answer for a command, call one client job, and check both the result and the frames the
 * device received. call runs blocking jobs on a Looper thread while keeping the main looper
 * turning. One test runs the jobs with no link and checks each not-connected result.
 */
package com.brisara.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.brisara.bluetooth.ReaderDeviceStandIn;
import com.pelvobex.SYDReader.MyDES;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBtReaderClient.class)
public class BtReaderClientTest {
	private static final String MAC = "00:11:22:33:44:55";
	private ReaderDeviceStandIn device;
	private BtReaderClient client;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// is_bt_connect is static, so it is reset here to keep one test's link state out of the
		// next.
		BtReaderClient.is_bt_connect = false;
		device = new ReaderDeviceStandIn(MAC);
		device.start();
		client = new BtReaderClient(app);
	}

	@After
	public void tearDown() {
		client.stop();
		device.close();
	}

	/** Runs a blocking SDK call on a worker thread with a Looper while the main looper keeps running. */
	private <T> T call(Callable<T> job) throws Exception {
		// The worker prepares its own Looper before the job. The test thread idles the main looper
		// every 5 ms until the task is done, and get rethrows any exception the job threw.
		FutureTask<T> task = new FutureTask<>(() -> {
			Looper.prepare();
			return job.call();
		});
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	/** The link as it stands after connectBt's vendor check passed: started, connected to the reader. */
	private void linkUp() throws Exception {
		client.start();
		client.setBtMac(MAC);
		// Connecting through the bt field skips connectBt's vendor check. The loop then waits up
		// to 400 × 5 ms, two seconds, for getBtState to report the link.
		client.bt.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
		for (int i = 0; i < 400 && !client.getBtState(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(client.getBtState());
	}

	@Test
	public void connectBtEndsInVendorDeviceToastWhenTheCheckRefuses() throws Exception {
		// The device answers command 0x5B with eight ASCII bytes that the check refuses. connectBt
		// returns false, shows a toast, and the link ends down.
		device.answerA5(0x5B, "12345678".getBytes(StandardCharsets.US_ASCII));
		assertFalse(call(() -> client.connectBt(MAC)));
		assertEquals("请使用Acme设备", ShadowToast.getTextOfLatestToast());
		// Byte 3 of a frame holds the command, which payloadOf also relies on.
		assertEquals(0x5B, device.received.get(0)[3]);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(client.getBtState());
	}

	/** The 256-byte text block: fields at their fixed widths, UTF-16LE. */
	static byte[] text(String name, String id) {
		// The field widths in characters are 15, 1, 2, 8, 35, 18 for the id, 15, 8 and 8, which is
		// 110 in all. In UTF-16LE that is 220 bytes, so the last 36 of the 256 stay zero. An id
		// that is not 18 characters shifts the later fields.
		String t = pad(name, 15) + "1" + "01" + "19900101" + pad("北京市东城区1号", 35) + id
				+ pad("北京市公安局", 15) + "20200101" + "20300101";
		byte[] out = new byte[256];
		byte[] b = t.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(b, 0, out, 0, b.length);
		return out;
	}

	private static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		// Pads with spaces only; a string already at or over n comes back unchanged.
		while (sb.length() < n)
			sb.append(' ');
		return sb.toString();
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	private byte[] payloadOf(int cmd) {
		// Finds the first received frame that starts with 0xA5 and has the command at byte 3. It
		// returns bytes from index 6 up to but not including the last, so a 10-byte frame gives
		// indices 6 to 8, or null if no frame matches.
		for (byte[] f : device.received)
			if ((f[0] & 0xff) == 0xa5 && f[3] == (byte) cmd)
				return Arrays.copyOfRange(f, 6, f.length - 1);
		return null;
	}

	@Test
	public void readIDCardReadsTheUnicomRecordAfterTheHandshake() throws Exception {
		linkUp();
		// Step 1 answers status 0. Step 4 then answers 1 + 256 + 1024 + 10 = 1291 bytes: the
		// status, the text, the photo and the padding.
		device.answerUnicom(0, 1, new byte[] {0});
		// status, text, WLT photo, and the 10 bytes that bring the frame to the length the reader checks
		device.answerUnicom(0, 4, concat(new byte[1], text("张三", "110101199001011234"), new byte[1024], new byte[10]));
		IdCardItem item = client.readIDCard();
		assertTrue(item.is_valid);
		assertEquals("张三", item.name);
		assertEquals("110101199001011234", item.idNum);
		assertEquals("北京市东城区1号", item.address);
		// The 1024 photo bytes give a 102 × 126 bitmap.
		assertEquals(102, item.picBitmap.getWidth());
		assertEquals(126, item.picBitmap.getHeight());
		// Byte 14 of the first frame sent is 'S', and isUnicomRead is expected false after the
		// read.
		assertEquals('S', device.received.get(0)[14]);
		assertFalse(BtReaderClient.isUnicomRead);

		// A step-1 status of 1 makes the read fail with result_code 2.
		device.answerUnicom(0, 1, new byte[] {1});
		item = client.readIDCard();
		assertFalse(item.is_valid);
		assertEquals(2, item.result_code);
	}

	@Test
	public void readIDCardSDecryptsTheTelecomRecordIntoXmlAndPicture() throws Exception {
		linkUp();
		byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
		byte[] clear = text("李四", "11010119900101567X");
		device.answerA5(0x59, concat(key, MyDES.trides_crypt(key, clear), new byte[1024]));
		// System.out is captured during the read and restored in finally, so the test can check
		// that the card fields were not printed.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		IdCardItemTelecom item;
		try {
			item = client.readIDCardS();
		} finally {
			System.setOut(out);
		}
		assertTrue(item.is_valid);
		// the card's fields stay out of the log
		String log = printed.toString("UTF-8");
		assertFalse(log, log.contains("李四") || log.contains("11010119900101567X") || log.contains("北京市东城区"));
		assertEquals(0, item.result_code);
		assertEquals("北京市公安局", item.sign_office.trim());
		assertEquals("2030", item.useful_e_date_year);
		assertEquals(102, item.picBitmap.getWidth());
		// baseInfo is hex text of the 3DES-encrypted XML. Each pair of digits gives one byte, and
		// the same key decrypts the result.
		byte[] enc = new byte[item.baseInfo.length() / 2];
		for (int i = 0; i < enc.length; i++)
			enc[i] = (byte) Integer.parseInt(item.baseInfo.substring(2 * i, 2 * i + 2), 16);
		String xml = new String(MyDES.trides_decrypt(key, enc), StandardCharsets.UTF_8).trim();
		assertTrue(xml, xml.startsWith("<name>李四"));
		assertTrue(xml, xml.contains("<idNum>11010119900101567X</idNum>"));
		assertTrue(xml, xml.contains("<birthYear>1990</birthYear>"));
	}

	@Test
	public void simImsiAndSmscJobs() throws Exception {
		linkUp();
		device.answerA5(0x62, new byte[] {1});
		assertEquals(1, client.WriteIMSI("460011234567890".getBytes(), null));
		// The nine bytes WriteIMSI sent for the 15-digit IMSI.
		byte[] bcd = payloadOf(0x62);
		assertArrayEquals(new byte[] {0x08, (byte) 0x49, 0x06, 0x10, 0x21, 0x43, 0x65, (byte) 0x87, 0x09}, bcd);

		// The answer is two leading bytes, the second of which the client reports as the slot,
		// followed by the nine IMSI bytes twice.
		device.answerA5(0x61, concat(new byte[] {1, 2}, bcd, bcd));
		byte[] slot = new byte[1], imsi = new byte[18], imsiLen = new byte[1], imsi1 = new byte[18], imsi1Len = new byte[1];
		assertEquals(1, client.ReadIMSI((byte) 1, slot, imsi, imsiLen, imsi1, imsi1Len));
		assertEquals(2, slot[0]);
		assertEquals(15, imsiLen[0]);
		// Each of the nine bytes shows as its two hex digits swapped, so 0x08 becomes "80", giving
		// 18 characters, while imsiLen reports 15.
		assertEquals("809460011234567890", new String(imsi));
		assertEquals("809460011234567890", new String(imsi1));

		device.answerA5(0x63, new byte[] {1});
		// The sent payload starts with the slot byte passed, 1, and ends in 0xFF fill.
		assertEquals(1, client.WriteSMSC("13800138000", (byte) 1));
		assertArrayEquals(new byte[] {1, 0x08, (byte) 0x91, 0x68, 0x31, 0x08, 0x10, (byte) 0x83, 0x00, (byte) 0xf0,
				(byte) 0xff, (byte) 0xff, (byte) 0xff}, payloadOf(0x63));

		// The device's answer byte comes back as the return value, here 3.
		device.answerA5(0x62, new byte[] {3});
		assertEquals(3, client.WriteIMSI("460011234567890".getBytes(), null));
	}

	@Test
	public void readICCIDGivesTheAnswerFrameInHex() throws Exception {
		linkUp();
		device.answerA5(0x52, new byte[] {(byte) 0x98, 0x68, 0x10});
		assertTrue(client.readICCID().contains("986810"));
	}

	@Test
	public void readerIdsRandomAndModifyJobs() throws Exception {
		linkUp();
		device.answerA5(0x57, new byte[] {0x12, 0x34, 0x56, 0x78});
		// The four answer bytes split into two big-endian 16-bit ids: 0x12, 0x34 gives 0x1234.
		assertTrue(client.getMajorMinorId());
		assertEquals(0x1234, client.getMajorId());
		assertEquals(0x5678, client.getMinorId());

		byte[] random = {1, 2, 3, 4, 5, 6, 7, 8};
		device.answerA5(0x58, random);
		assertArrayEquals(random, client.getRandomData());

		// Answers can be chained. An answer of 0 makes a modify job succeed and 1 makes it fail.
		device.answerA5(0x54, new byte[] {0}).answerA5(0x55, new byte[] {0}).answerA5(0x56, new byte[] {1});
		assertTrue(client.modifyDesKey(new byte[16]));
		assertTrue(client.modifyMajorId(new byte[] {0x12, 0x34}));
		assertFalse(client.modifyMinorId(new byte[] {0x56, 0x78}));
		assertArrayEquals(new byte[] {0x12, 0x34}, payloadOf(0x55));
	}

	@Test
	public void jobsAnswerNotConnectedWithoutALink() {
		// Without linkUp, the SIM jobs return -2 and the card reads give result_code 3. readICCID
		// gives an empty string, and the rest return false or null.
		assertEquals(-2, client.ReadIMSI((byte) 0, new byte[1], new byte[18], new byte[1], new byte[18], new byte[1]));
		assertEquals(-2, client.WriteIMSI("460011234567890".getBytes(), null));
		assertEquals(-2, client.WriteSMSC("13800138000", (byte) 1));
		assertEquals(3, client.readIDCard().result_code);
		assertEquals(3, client.readIDCardS().result_code);
		assertEquals("", client.readICCID());
		assertFalse(client.getMajorMinorId());
		assertNull(client.getRandomData());
		assertFalse(client.modifyDesKey(new byte[16]));
	}
}
