/*
 * Runs OTGCardReader against a USB reader built by reflection and attached through Robolectric's
 * UsbManager shadow. ReaderTestBase supplies the handler, application, server port, the device
 * whose received APDUs are checked, and the payloads delivered to the handler. The tests cover an
 * identity-card read, registration rules and SIM jobs, each attaching the device and calling
 * registerOTGCard before any transfer.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import cn.com.ralvivan.model.IdentityCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OTGCardReaderTest extends ReaderTestBase {

	OTGCardReader reader;
	UsbDevice usbDevice;

	@Before
	public void setUp() throws Exception {
		// Vendor 0x096E with product 0x0603 is the pair that registers successfully.
		// registerOtgCardAsksForPermissionFirst shows that another vendor id is refused.
		usbDevice = usbReader(0x096E, 0x0603);
		reader = new OTGCardReader(handler, app);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(port);
		awaitReaderThread();
	}

	@After
	public void tearDown() {
		reader.OnDestroy();
	}

	/** A USB reader with one interface: endpoint 0 bulk IN, endpoint 1 bulk OUT. */
	static UsbDevice usbReader(int vendorId, int productId) {
		// Interface class 0xFF is the USB vendor-specific class. Endpoint address 0x81 has the
		// direction bit set, making it bulk IN, and 0x01 is bulk OUT; both use 64-byte packets.
		UsbInterface itf = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
		itf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
		config.setInterfaces(new Parcelable[] { itf });
		// UsbDevice has no public constructor, so it is built reflectively, and callConstructor
		// needs the exact parameter types of the hidden constructor. The serial stub answers
		// "0123456", which getSerialNumber reports later.
		return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
				ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { config }),
				ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0123456";
					}
				}), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}

	void attach(boolean permitted) {
		// Adds or replaces the device in the shadow UsbManager and records whether the app holds
		// permission for it.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permitted);
	}

	@Test
	public void readCardSyncDeliversTheCardButNoPhotoOverUsbBulkFrames() throws Exception {
		startPhotoServer();
		attach(true);
		assertTrue(reader.registerOTGCard());

		String result = reader.readCard_Sync();

		assertTrue(delivered(30000003));
		IdentityCard card = (IdentityCard) payloads.get(30000003);
		// The name is compared after trimming, while the 18-character number must match exactly.
		// picwlt must be 1024 bytes long.
		assertEquals("张三", card.name.trim());
		assertEquals("110101199001021234", card.number);
		assertEquals(1024, card.picwlt.length);
		// the photo request goes out without its (blanked) header, the photo server refuses it and
		// the placeholder photo of zeros arrives; the result is "" or JSON without the photo
		assertTrue(delivered(40000004));
		assertArrayEquals(new byte[1024], (byte[]) payloads.get(40000004));
		assertFalse(result.contains("\"pictureBase64\":\"Qk"));
		assertEquals("0123456", reader.getSerialNumber());
	}

	@Test
	public void registerOtgCardAsksForPermissionFirst() {
		// Without permission, registration fails. With permission granted but vendor 0x1234
		// instead of 0x096E, it still fails.
		attach(false);
		assertFalse(reader.registerOTGCard());

		usbDevice = usbReader(0x1234, 0x0603);
		attach(true);
		assertFalse(reader.registerOTGCard());
	}

	@Test
	public void simJobsReachTheSimOverUsb() throws Exception {
		attach(true);
		assertTrue(reader.registerOTGCard());
		String answer = reader.TransmitCard("A0A40000023F00");
		// The hex command string must reach the device unchanged, as recorded in device.apdus.
		assertTrue(device.apdus.contains("A0A40000023F00"));
		byte[] iccid = new byte[20];
		int status = reader.readSimICCID(iccid);
		assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));
		// The reader is registered again before writeSimCard, just as SerialPortReaderTest reopens
		// its port before the write.
		assertTrue(reader.registerOTGCard());
		boolean written = reader.writeSimCard("460001234567899", "+8613800000000");
		// the SIM answered, but the blanked String.format("", b) turns every answer into "": the
		// answer reads empty, the blank-name check fails (1) and no write is confirmed
		assertEquals("", answer);
		assertEquals(1, status);
		assertFalse(written);
	}
}
