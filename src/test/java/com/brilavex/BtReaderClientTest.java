package com.brilavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.brisara.bluetooth.ReaderDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import ToBmp.ShadowWlt;

@RunWith(NativeLoadSkippingRunner.class)
@Config(shadows = ShadowWlt.class)
public class BtReaderClientTest {
	private static final String MAC = "00:11:22:33:44:66";
	private ReaderDeviceStandIn device;
	private Activity activity;
	private BtReaderClient client;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = new ReaderDeviceStandIn(MAC);
		device.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		client = new BtReaderClient(activity);
		client.connectBt(MAC);
	}

	@After
	public void tearDown() {
		client.disconnect();
		client.Destroy();
		device.close();
	}

	/** Data part of the last 0x55 frame the code sent. */
	private byte[] lastData() {
		// Takes the most recent frame and keeps what lies between a 14-byte header and a 3-byte
		// tail; there must be at least one frame, or the index is -1.
		byte[] f = device.received.get(device.received.size() - 1);
		return Arrays.copyOfRange(f, 14, f.length - 3);
	}

	/**
	 * Two passes: add up the lengths, then copy each part after the previous one; {4}, "4600" and
	 * {5} give 6 bytes.
	 */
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

	@Test
	public void connectBtShakeHandAndLinkBroadcasts() {
		// connectBt is expected to leave the connection flag set.
		assertTrue(client.bShellOk);
		// A reply of {0, 5} must make the handshake return 5, after the client sent the single
		// data byte 0x53.
		device.answerUnicom(0, 1, new byte[] {0, 5});
		assertEquals(5, client.id2ShakeHand());
		assertArrayEquals(new byte[] {0x53}, lastData());

		int[] state = new int[1];
		// The callback keeps only the state code; an ACL disconnect broadcast must produce 8.
		client.setCallBack((s, status, the) -> state[0] = s);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, state[0]);

		device.answerUnicom(0, 1, null);
		// With no reply payload the handshake returns -1.
		assertEquals(-1, client.id2ShakeHand());
	}

	@Test
	public void id2InteractionCheckAndReadCard() {
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
		device.answerUnicom(0x0a, 6, new byte[] {0});
		assertTrue(client.id2InteractionCheck(key));
		byte[] sent = device.received.get(device.received.size() - 1);
		// The test fixes header byte 11 of this frame at 2 and expects the key as the frame's
		// data.
		assertEquals(2, sent[11]);
		assertArrayEquals(key, lastData());

		byte[] encrypted = new byte[1100];
		Arrays.fill(encrypted, (byte) 0x3c);
		// The reply is a zero status byte followed by 1100 bytes; the client returns 0 and copies
		// only those 1100 bytes, without the status.
		device.answerUnicom(0x0a, 7, concat(new byte[1], encrypted));
		byte[] out = new byte[2048];
		assertEquals(0, client.id2ReadCard(out));
		assertArrayEquals(encrypted, Arrays.copyOf(out, 1100));

		// A nonzero status byte makes the check fail.
		device.answerUnicom(0x0a, 6, new byte[] {1});
		assertFalse(client.id2InteractionCheck(key));
	}

	@Test
	public void simInfoWritesAndIccid() {
		// Reply layout: status 0, result 1, then each IMSI preceded by its length, 15.
		device.answerUnicom(3, 0x0a, concat(new byte[] {0, 1, 15}, "460011234567890".getBytes(),
				new byte[] {15}, "460021234567891".getBytes()));
		HashMap<String, Object> sim = client.readSIMInfo((byte) 1);
		assertEquals(0, sim.get("ST"));
		assertEquals(1, sim.get("Result"));
		assertEquals("460011234567890", sim.get("G2_IMSI"));
		assertEquals("460021234567891", sim.get("G3_IMSI"));

		device.answerUnicom(3, 0x0b, new byte[] {0});
		assertTrue(client.writeBlankSim("4600".getBytes(), 4, "46002".getBytes(), 5));
		// Each field goes out preceded by its length byte: 4, then the 4 bytes, then 5 and the 5
		// bytes.
		assertArrayEquals(concat(new byte[] {4}, "4600".getBytes(), new byte[] {5}, "46002".getBytes()), lastData());

		device.answerUnicom(3, 0x0c, new byte[] {0});
		assertTrue(client.writeSmsCenter("+8613800138000".getBytes(), 14));
		// The number goes out after its length, 14, and a zero byte.
		assertArrayEquals(concat(new byte[] {14, 0}, "+8613800138000".getBytes()), lastData());

		// Status 0, length 20, then the 20 ICCID digits.
		device.answerUnicom(3, 0x0f, concat(new byte[] {0, 20}, "89860112345678901234".getBytes()));
		HashMap<String, Object> iccid = client.readICCID();
		assertEquals(0, iccid.get("ST"));
		assertEquals("89860112345678901234", iccid.get("ICCID"));

		device.answerUnicom(3, 0x0b, new byte[] {1});
		assertFalse(client.writeBlankSim("4600".getBytes(), 4, "46002".getBytes(), 5));
	}

	/** The ID module's card frame: AA AA AA 96 69, length, 00 00 90, text and photo lengths, text, photo, XOR. */
	private static byte[] cardFrame(int sw3) {
		// Fixed-width text fields, encoded as UTF-16LE and padded to 256 bytes.
		String t = "张三             " + "1" + "01" + "19900101" + "北京市东城区1号                           "
				+ "110101199001011234" + "北京市公安局         " + "20200101" + "20300101";
		byte[] text = Arrays.copyOf(t.getBytes(StandardCharsets.UTF_16LE), 256);
		// Bytes 5 and 6 hold 0x0508 = 1288: three status bytes, four length bytes (0x0100 = 256
		// text, 0x0400 = 1024 photo), 256, 1024 and the checksum byte.
		byte[] f = concat(new byte[] {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0x08, 0, 0,
				(byte) sw3, 0x01, 0x00, 0x04, 0x00}, text, new byte[1024], new byte[1]);
		// XOR of every byte from index 5 up to the second-last, gathered into the last byte, which
		// starts at zero.
		for (int i = 5; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		return f;
	}

	@Test
	public void readCardInfoAndPicture() throws Exception {
		device.push(cardFrame(0x90));
		assertEquals(globalEnum.GetDataSuccess, client.ReadCard());
		String info = client.ReadCardInfo();
		assertTrue(info, info.startsWith("姓名：张三 "));
		assertTrue(info, info.contains("性别：1 民族：汉族 出生日期：19900101"));
		assertTrue(info, info.contains("身份证号：110101199001011234"));
		assertTrue(info, info.endsWith("有效期：20200101-20300101"));
		assertEquals(16, BtReaderClient.tmpStr.length());
		// The photo part must be saved as zp.wlt in filesDir.
		assertTrue(new java.io.File(activity.getFilesDir(), "zp.wlt").exists());

		// the WLT decoder is the vendor's, behind its licence: its stand-in refuses
		String dir = activity.getFilesDir().getAbsolutePath() + "/";
		assertEquals(ShadowWlt.LICENCE_REFUSED, client.GetPic(dir, dir));

		// Status byte 0x91 instead of 0x90 must give D_VALIDATE_ERROR and the error text.
		device.push(cardFrame(0x91));
		assertEquals(globalEnum.D_VALIDATE_ERROR, client.ReadCard());
		assertEquals("读取身份证信息文件失败！", client.ReadCardInfo());
	}

	@Test
	public void readCardTakesAShortFrameAsAValidationError() {
		// the module's answer 00 00 90 without the text and photo (12 bytes instead of 1288)
		byte[] f = concat(new byte[] {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x0c, 0, 0, (byte) 0x90},
				new byte[9]);
		// The same checksum; here the length field 0x000c = 12 covers the three status bytes and
		// the nine zeros.
		for (int i = 5; i < f.length - 1; i++)
			f[f.length - 1] ^= f[i];
		device.push(f);
		assertEquals(globalEnum.D_VALIDATE_ERROR, client.ReadCard());
	}
}
