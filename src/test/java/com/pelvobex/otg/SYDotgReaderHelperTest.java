/*
 * Reads cards through SYDotgReaderHelper over USB OTG, with ShadowReaderUsb serving a
 * SydReaderDevice to whichever USB device the UsbManager shadow lists. setUp clears the SDK's
 * static device manager, connection and detected USB version through reflection so one test's
 * reader does not carry into the next. Tests read two cards in turn on one helper, read through a
 * second reader id that sets usbVersion 0, reject an unknown USB device, drive ReaderApi's open,
 * send, receive and close directly, and check MessageQueue.drainFrom against a full queue.
 */
package com.pelvobex.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.UsbHost;
import com.pelvobex.reader.DeviceManager2;
import com.pelvobex.reader.ReaderApi;
import com.pelvobex.reader.transport.MessageQueue;
import com.pelvobex.testing.DecodeServer;
import com.pelvobex.testing.RealTimeClock;
import com.pelvobex.testing.ShadowReaderUsb;
import com.pelvobex.testing.SydReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeClock.class, ShadowReaderUsb.class}, instrumentedPackages = "app.framing")
public class SYDotgReaderHelperTest {
    UsbManager usb;

    @Before
    public void setUp() {
        // the SDK keeps its device manager, connection and detected USB type in statics
        ReflectionHelpers.setStaticField(DeviceManager2.class, "instance", null);
        // A new ReaderConnection replaces the static one, built by class name through the test's
        // class loader.
        ReflectionHelpers.setStaticField(ReaderApi.class, "connection", ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.pelvobex.reader.ReaderConnection")));
        // Both USB version statics go back to -1 so the value asserted later comes from this
        // test's detection.
        ReflectionHelpers.setStaticField(UsbHost.class, "usbVersion", -1);
        SYDotgReaderHelper.usbVersion = -1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ShadowReaderUsb.device = new SydReaderDevice(SydReaderDevice.cardText("赵六", "1", "01", "19781010", "广州市天河区",
                "440106197810100030", "广州市公安局", "20160101", "20360101"), new byte[1024]);
    }

    @Test
    public void readsCardOverOtg() throws Exception {
        // The second argument grants the app permission for this USB device.
        shadowOf(usb).addOrUpdateUsbDevice(ShadowReaderUsb.usbDevice(0x1434, 0x5678), true);
        SYDotgReaderHelper helper = new SYDotgReaderHelper(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        assertTrue(helper.registerOtgCard());
        assertEquals(1, helper.Mini_handshake_mid());
        try (DecodeServer server = new DecodeServer()) {
            helper.setTheServer("127.0.0.1", server.port());
            IdentityCardZ card = helper.readCard();
            assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
            assertEquals("赵六", card.name);
            assertEquals("440106197810100030", card.cardNo);
            // the next card on the same helper, once the reader thread has closed the first read
            for (int i = 0; i < 200 && ReflectionHelpers.getField(helper, "usbHost") != null; i++) Thread.sleep(50);
            ShadowReaderUsb.device = new SydReaderDevice(SydReaderDevice.cardText("钱七", "2", "01", "19900202", "深圳市南山区",
                    "440305199002020021", "深圳市公安局", "20200101", "20400101"), new byte[1024]);
            // The second card needs a fresh registerOtgCard on the same helper.
            assertTrue(helper.registerOtgCard());
            card = helper.readCard();
            assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
            assertEquals("440305199002020021", card.cardNo);
        }
    }

    @Test
    public void readsCardOverFtdiReader() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(ShadowReaderUsb.usbDevice(0x0403, 0x6001), true);
        SYDotgReaderHelper helper = new SYDotgReaderHelper(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        assertTrue(helper.registerOtgCard());
        // This reader id is recorded as usbVersion 0.
        assertEquals(0, SYDotgReaderHelper.usbVersion);
        try (DecodeServer server = new DecodeServer()) {
            helper.setTheServer("127.0.0.1", server.port());
            IdentityCardZ card = helper.readCard();
            assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
            assertEquals("440106197810100030", card.cardNo);
        }
    }

    @Test
    public void noReaderAttached() {
        shadowOf(usb).addOrUpdateUsbDevice(ShadowReaderUsb.usbDevice(0x1234, 0x0001), true);
        SYDotgReaderHelper helper = new SYDotgReaderHelper(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        assertFalse(helper.registerOtgCard());
        // With only this device attached, ReaderApi reports device type -1.
        assertEquals(-1, ReaderApi.getDeviceType());
    }

    @Test
    public void readerApiSendsAndReceives() {
        shadowOf(usb).addOrUpdateUsbDevice(ShadowReaderUsb.usbDevice(0x1434, 0x5678), true);
        // These vendor and product ids report device type 1.
        assertEquals(1, ReaderApi.getDeviceType());
        assertTrue(ReaderApi.open());
        // frame builds a complete frame for type 0x00, command 0x01 with one payload byte.
        byte[] handshake = SydReaderDevice.frame(0x00, 0x01, new byte[]{0x53});
        // sendTimed returns the byte count written while open and -1 once closed.
        assertEquals(handshake.length, ReaderApi.sendTimed(handshake, handshake.length));
        byte[] buf = new byte[64];
        int n = 0;
        // ReaderApi.send(buf) fills buf with a reply and returns its length, or 0 if none has
        // arrived, so it is polled up to 50 times 20 ms apart.
        for (int i = 0; i < 50 && n == 0; i++) {
            n = ReaderApi.send(buf);
            if (n == 0) android.os.SystemClock.sleep(20);
        }
        // the reply: preamble, 04, length 6, 00 00 01, status 00, CRC, 06
        assertEquals(18, n);
        // With an 8-byte preamble, 04, two length bytes and 00 00 01, the status lands at index 8
        // + 1 + 2 + 3 = 14.
        assertEquals(0, buf[14]);
        assertEquals(0, ReaderApi.close());
        assertFalse(ReaderApi.isOpen());
        assertEquals(-1, ReaderApi.sendTimed(handshake, handshake.length));
    }

    @Test
    public void drainIntoFullQueueReportsTheRefusal() {
        MessageQueue full = new MessageQueue((byte) 0);
        // Filled with 100 entries, this queue then refuses the drain below.
        for (int i = 0; i < 100; i++) assertTrue(full.offer(i));
        MessageQueue source = new MessageQueue();
        assertTrue(source.offer("stale reply"));
        // drainFrom returns false when the target takes nothing, and the target keeps its 100
        // entries.
        assertFalse(full.drainFrom(source));
        assertEquals(100, full.getSize());
        assertTrue(source.offer("stale reply"));
        MessageQueue roomy = new MessageQueue();
        // A queue with room takes the source's entry and leaves the source empty.
        assertTrue(roomy.drainFrom(source));
        assertEquals(1, roomy.getSize());
        assertEquals(0, source.getSize());
    }
}
