/*
 * Runs SerialPortReader over the path /dev/ttyHSL1 against the base's device. It checks
 * readSimICCID's return codes and the bytes that writeSimCard leaves on the SIM.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortReaderTest extends ReaderTestBase {

	SerialPortReader reader;

	@Before
	public void setUp() throws Exception {
		reader = new SerialPortReader(handler, app);
		awaitReaderThread();
	}

	@After
	public void tearDown() {
		reader.Close();
		reader.OnDestroy();
	}

	@Test
	public void readsTheIccidAndPreWritesTheSimOverTheSerialPort() throws Exception {
		// The return codes tested here are: 0 with the default device, 1 when device.imsi already
		// holds a number, and -1 for an all-zero ICCID.
		assertTrue(reader.Open("/dev/ttyHSL1"));
		byte[] iccid = new byte[20];
		assertEquals(0, reader.readSimICCID(iccid));
		assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));

		// The port is opened again before the write. Afterwards device.imsi holds the nine bytes
		// the write produced.
		assertTrue(reader.Open("/dev/ttyHSL1"));
		assertTrue(reader.writeSimCard("460001234567899", "+8613800000000"));
		assertArrayEquals(new byte[] { 0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, (byte) 0x99 }, device.imsi);
	}

	@Test
	public void readSimIccidReturnsOneForASimThatIsNotBlank() throws Exception {
		// These bytes differ from what a write produces only in the last byte.
		device.imsi = new byte[] { 0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, (byte) 0x87, 0x09 };
		assertTrue(reader.Open("/dev/ttyHSL1"));

		assertEquals(1, reader.readSimICCID(new byte[20]));
	}

	@Test
	public void readSimIccidFailsForAnAllZeroIccid() throws Exception {
		device.iccid = "00000000000000000000";
		assertTrue(reader.Open("/dev/ttyHSL1"));

		byte[] iccid = new byte[20];
		assertEquals(-1, reader.readSimICCID(iccid));
		// When the read fails, the caller's buffer stays all zero.
		assertArrayEquals(new byte[20], iccid);
	}
}
