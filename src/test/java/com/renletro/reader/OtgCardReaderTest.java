/*
 * Drives OtgCardReader end to end under Robolectric. setUp starts a local SamServer keyed with KEY
 * and builds an emulated UsbIdReader that holds a fixed text record and photo. It then enables the
 * reader and attaches the device to the reader's private link. Each test calls readWithTimeout or
 * a single device command and checks three things: the return code, the listener callbacks
 * collected in got, and the state codes collected in states. Several tests change the reader's
 * private managerInfo or retryPolicy by reflection before reading, so each one relies on setUp
 * having built a fresh reader.
 */
package com.renletro.reader;

import static org.junit.Assert.*;

import android.content.Context;

import com.renletro.frame.CommandFrame;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.util.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OtgCardReaderTest {
	private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * A full read fills this in order: text, image, parsed card, then net delay. That is why the
	 * tests read it by index 0 to 3.
	 */
	private final List<Object> got = new CopyOnWriteArrayList<>();
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	/**
	 * setUp fills this with i * 7 truncated to a byte, so the image callback must hand back a
	 * known, mostly non-zero pattern byte for byte.
	 */
	private final byte[] photo = new byte[1024];
	private SamServer server;
	private OtgCardReader reader;

	/**
	 * Pads each field with spaces to its fixed width; the widths sum to 110 characters. It encodes
	 * the result as UTF-16LE, which gives 220 bytes since every character here takes two bytes,
	 * and copies that into a zeroed 256-byte buffer, so the last 36 bytes stay zero.
	 */
	static byte[] text() {
		StringBuilder sb = new StringBuilder();
		String[] fields = { "张三", "1", "01", "19900102", "山西省太原市迎泽大街1号", "140101199001021234", "太原市公安局", "20150101",
				"20350101" };
		int[] widths = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };
		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]);
			// A field longer than its width gets no padding and would shift every later field;
			// every field here fits its width.
			for (int j = fields[i].length(); j < widths[i]; j++)
				sb.append(' ');
		}
		byte[] t = new byte[256];
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(b, 0, t, 0, b.length);
		return t;
	}

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) (i * 7);
		server = new SamServer("sx_wosale", "pass1234", HexUtil.hexToBytes(KEY));
		UsbIdReader device = new UsbIdReader(context, text(), photo);
		// The account and password match the ones given to SamServer, and the port is the server's
		// own, so login succeeds unless a test changes them.
		ManagerInfo info = new ManagerInfo().accessAccount("sx_wosale").accessPassword("pass1234").key(KEY)
				.host("127.0.0.1").port(server.port()).authorise(true);
		reader = new OtgCardReader(context, new CardInfoListener() {
			public void idInfoText(byte[] text) { got.add(text); }
			public void idImage(byte[] image) { got.add(image); }
			public void idInfo(IdentityCardZ card) { got.add(card); }
			public void onNetDelayChange(long delay) { got.add(delay); }
			public void serverError(ReaderServerInfo s, int code) { got.add(s); }
		}, states::add, new RetryPolicy(1), info);
		// The device is attached to the object in the reader's private link field, which is read
		// only after enableReader has returned 0.
		assertEquals(0, reader.enableReader());
		device.attach((TransportLink) ReflectionHelpers.getField(reader, "link"));
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void readWithTimeoutLogsInRelaysThroughTheServerAndParsesTheCard() throws Exception {
		assertEquals(0, reader.readWithTimeout(10000));
		IdentityCardZ card = (IdentityCardZ) got.get(2);
		assertEquals("张三", card.name);
		assertEquals("男", card.sex);
		assertEquals("汉", card.ethnicity);
		assertEquals("1990年01月02日", card.birthPrim);
		assertEquals("140101199001021234", card.cardNo);
		assertEquals("20150101-20350101", card.period);
		assertEquals("2015.01.01-2035.01.01", card.periodPrim);
		assertArrayEquals(text(), (byte[]) got.get(0));
		assertArrayEquals(photo, (byte[]) got.get(1));
		assertEquals(HexUtil.toHex(server.dn, 16), card.dn);
		assertTrue(got.get(3) instanceof Long);
		// containsAll checks that each listed state code was reported at least once, in any order
		// and alongside any others.
		assertTrue(states.containsAll(java.util.Arrays.asList(0, 4, 10, 11, 12, 13, 16)));
	}

	@Test
	public void telecomReadersOnNewFirmwareRelayThroughTheKeyedCommands() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		// With a different account and authorise turned off, the read must still end with 0, set
		// supported, and parse the same card number.
		info.accessAccount("china_telecom").authorise(false);
		assertEquals(0, reader.readWithTimeout(10000));
		assertTrue(reader.supported);
		assertEquals("140101199001021234", ((IdentityCardZ) got.get(2)).cardNo);
	}

	@Test
	public void readerCommandsAnswerFromTheDevice() throws Exception {
		assertEquals("00000000000053374531413030303031", reader.readCardNo());
		assertTrue(reader.isFirmwareSupported());
		assertArrayEquals(new byte[] { 0x3B, 0x6E, 0x00, 0x00 }, reader.readCardBlock());
		reader.activateCard();
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, reader.transmitCard(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }));
		// Expected level is (4.0 - 3.4) / 1.3, about 0.4615, compared within 1e-9.
		assertEquals((4.0 - 3.4) / 1.3, reader.readBatteryLevel(), 1e-9);
	}

	@Test
	public void aRejectedLoginOrAMissingServerEndsTheRead() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		info.accessPassword("wrong");
		// A wrong password ends the read with -11. After the server is closed, even the right
		// password gives -9.
		assertEquals(-11, reader.readWithTimeout(10000));
		server.close();
		info.accessPassword("pass1234");
		assertEquals(-9, reader.readWithTimeout(10000));
		// the server that failed is marked and skipped when another is at hand
		assertEquals(Integer.MAX_VALUE, info.preferServer().priority());
	}

	@Test
	public void withoutHostOrServerListTheReadEnds() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		info.host("");
		// An empty host with no server list set ends the read with -10 before any connection is
		// made.
		assertEquals(-10, reader.readWithTimeout(3000));
	}

	@Test
	public void aJsonCardRecordMissingAFieldIsNotPassedOn() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		info.accessAccount("china_mobile").authorise(false);
		StringBuilder json = new StringBuilder("{\"name\":\"张三\"}");
		// Pads the record to 300 characters; it carries only a name, so parseIdCard must throw
		// IllegalArgumentException and no callback may fire.
		while (json.length() < 300)
			json.append(' ');
		CommandFrame frame = new CommandFrame().setCommand((byte) -14).setData(json.toString().getBytes(StandardCharsets.UTF_8));
		try {
			reader.parseIdCard(frame);
			fail("record without address and picture");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(List.of(), got);
	}

	@Test
	public void theReaderSerialReadFromTheDeviceIsSentAsTheDeviceSn() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		// Setting readerSerial directly must carry through the read into the deviceSn held by
		// managerInfo.
		reader.readerSerial = "S7E1";
		assertEquals(0, reader.readWithTimeout(10000));
		assertEquals("S7E1", info.deviceSn());
	}

	private static ReaderServerInfo deadServer() throws Exception {
		// Binds a free port and closes it when the try block ends, so nothing is listening at the
		// returned address unless the port is taken again.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			return new ReaderServerInfo("127.0.0.1", closed.getLocalPort());
		}
	}

	@Test
	public void afterTwoFailuresTheReadMovesOnToTheSecondServer() throws Exception {
		// With three tries allowed and a dead server in the list, the read must still end with 0
		// and a card parsed from the local server.
		ReflectionHelpers.setField(reader, "retryPolicy", new RetryPolicy(3));
		reader.setServers(new java.util.ArrayList<>(java.util.Arrays.asList(deadServer())));
		assertEquals(0, reader.readWithTimeout(20000));
		assertEquals("140101199001021234", ((IdentityCardZ) got.get(2)).cardNo);
	}

	@Test
	public void whenNoEnabledServerIsLeftTheReadEnds() throws Exception {
		ManagerInfo info = (ManagerInfo) ReflectionHelpers.getField(reader, "managerInfo");
		// Giving the preferred server priority Integer.MAX_VALUE leaves only the dead server, and
		// the read ends with -10.
		info.preferServer().priority(Integer.MAX_VALUE);
		ReflectionHelpers.setField(reader, "retryPolicy", new RetryPolicy(3));
		reader.setServers(new java.util.ArrayList<>(java.util.Arrays.asList(deadServer())));
		assertEquals(-10, reader.readWithTimeout(20000));
		// only the net delay is reported, no card
		assertEquals(1, got.size());
		assertTrue(got.get(0) instanceof Long);
	}
}
