/*
 * Drives SYDBlueReaderHelper over a Robolectric RFCOMM socket whose streams are wired to a
 * SydReaderDevice, with a local DecodeServer for the server-decoded path. setUp enables the
 * adapter, bonds the reader's address, builds the card and photo and installs a handler that
 * records arg1 of each message with what -10000 as progress. Tests cover the server read with its
 * progress steps and command order, an unreachable server, the local commands and all-in-one read,
 * and check that the photo file and card fields reach neither shared storage nor stdout. tearDown
 * closes the device and the server after each test.
 */
package com.pelvobex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.MyDES;
import com.pelvobex.com.DeviceInfo;
import com.pelvobex.testing.DecodeServer;
import com.pelvobex.testing.RealTimeClock;
import com.pelvobex.testing.SydReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeClock.class, instrumentedPackages = "app.framing")
public class SYDBlueReaderHelperTest {
    /**
     * The bonded reader's address passed to registerBlueCard.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    DecodeServer server;
    SydReaderDevice device;
    /**
     * arg1 of every progress message, in arrival order, appended on the main looper.
     */
    final List<Integer> progress = new ArrayList<>();
    SYDBlueReaderHelper helper;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(MAC);
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        // The well-known Serial Port Profile UUID; the device is attached to the shadow streams of
        // this socket.
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        byte[] photo = new byte[1024];
        // Photo bytes run 0 to 255 repeatedly, so the photo is not all zeros.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
        device = new SydReaderDevice(SydReaderDevice.cardText("张三", "1", "01", "19900101", "北京市东城区景山前街4号",
                "11010119900101001X", "北京市公安局", "20100101", "20300101"), photo);
        // The device reads what the helper writes to the socket and feeds its replies into the
        // socket's input stream.
        device.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        server = new DecodeServer();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // Other messages are consumed without being recorded.
            if (msg.what == -10000) progress.add(msg.arg1);
            return true;
        });
        helper = new SYDBlueReaderHelper(handler, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        device.close();
        server.close();
    }

    @Test
    public void readsCardThroughDecodingServer() {
        // Both server addresses point at the one local DecodeServer.
        helper.setTheServer("127.0.0.1", server.port(), "127.0.0.1", server.port());
        assertTrue(helper.registerBlueCard(MAC));
        IdentityCardZ card = helper.readCard();
        // Runs the messages the read posted to the main looper, filling progress.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
        assertEquals("张三", card.name);
        assertEquals("男", card.sex);
        assertEquals("汉族", card.ethnicity);
        assertEquals("1990年01月01日", card.birth);
        assertEquals("11010119900101001X", card.cardNo);
        assertEquals("北京市东城区景山前街4号", card.address);
        assertEquals("北京市公安局", card.authority);
        assertEquals("2010.01.01-2030.01.01", card.period);
        // 0x89 and 'P' open the PNG signature, so the avatar comes back as a PNG image.
        assertEquals((byte) 0x89, card.avatar[0]);
        assertEquals('P', card.avatar[1]);
        // 82 is posted by the reader thread after it forwards the card data; the server's answer
        // can reach 95 first, and progress only moves forward
        progress.remove(Integer.valueOf(82));
        assertEquals(List.of(8, 15, 41, 95), progress);
        // the closing frame (type 5 cmd 3) follows the result
        for (int i = 0; i < 100 && !device.commands.contains("0503"); i++) SystemClock.sleep(20);
        // Each entry is a frame's type and command byte as four hex digits, in the order the
        // device received them.
        assertEquals(List.of("0D01", "0501", "0D01", "0205", "0D01", "0503"), device.commands);
    }

    @Test
    public void serverUnreachableIsReported() {
        helper.setTheServer("127.0.0.1", 0); // nothing can listen on port 0
        IdentityCardZ card = helper.readCard();
        assertEquals(-1, card.getStatusCode());
        assertEquals("服务器连接失败", helper.getErrMessage());
    }

    @Test
    public void localCommandsWithoutServer() {
        assertTrue(helper.registerBlueCard(MAC));
        // The handshake returns 1 on success.
        assertEquals(1, helper.Mini_handshake_mid());
        DeviceInfo info = helper.get_deviceinfo();
        assertEquals("SYD-BT200", info.getDeviceType());
        assertEquals("V1.0.3", info.getSoftVersion());
        // The DN comes back as uppercase hex: 16 bytes give these 32 digits.
        assertEquals("30313233343536373839414243444546", helper.Mini_get_idcarddn_mid());

        // No server is set here, yet the all-in-one read yields the same fields.
        IdentityCardZ card = helper.readCardAllInOne();
        assertEquals(0, card.getStatusCode());
        assertEquals("张三", card.name);
        assertEquals("2010.01.01-2030.01.01", card.period);

        assertEquals(1, helper.Mini_psam_slotidx_get_mid());
        byte[] key = "12345678".getBytes(), plain = "ABCDEFGH".getBytes(), enc = new byte[8];
        assertEquals(1, helper.Mini_psam_des_encrypt_mid(plain, (byte) 8, (byte) 1, key, (byte) 0, enc));
        // The PSAM result must equal MyDES.des_crypt over the same key and plain block.
        assertArrayEquals(MyDES.des_crypt(key, plain), enc);

        byte[] iccid = new byte[32];
        // readSimICCID returns 1 and writes the 20-character ICCID at the start of the buffer.
        assertEquals(1, helper.readSimICCID(iccid));
        assertEquals(device.iccid, new String(iccid, 0, 20));
        assertTrue(helper.writeSimCard("460011234567890", "8613800100500"));
        assertEquals("460011234567890", device.imsi);
        assertEquals("8613800100500", device.smsc);
        // After writeSimCard, the same call returns 0.
        assertEquals(0, helper.readSimICCID(iccid));
    }

    @Test
    public void cardPhotoStaysOutOfSharedStorage() {
        // Where the photo would land in shared external storage; it must not exist after either
        // read path.
        File shared = new File(Environment.getExternalStorageDirectory(), "image.wlt");
        assertTrue(helper.registerBlueCard(MAC));
        assertEquals(0, helper.readCardAllInOne().getStatusCode());
        assertFalse(shared.exists());
        helper.setTheServer("127.0.0.1", server.port(), "127.0.0.1", server.port());
        IdentityCardZ card = helper.readCard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(helper.getErrMessage(), 0, card.getStatusCode());
        assertFalse(shared.exists());
    }

    @Test
    public void cardFieldsStayOutOfTheLog() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is captured, and the finally restores it even when an assert fails.
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(helper.registerBlueCard(MAC));
            assertEquals("张三", helper.readCardAllInOne().name);
            helper.setTheServer("127.0.0.1", server.port(), "127.0.0.1", server.port());
            IdentityCardZ card = helper.readCard();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("11010119900101001X", card.cardNo);
        } finally {
            System.setOut(out);
        }
        String log = printed.toString();
        for (String field : List.of("张三", "北京市东城区景山前街4号", "11010119900101001X", "19900101", "汉族")) {
            // The field is the failure message, naming the value found in the output.
            assertFalse(field, log.contains(field));
        }
    }

    @Test
    public void calcCrcIsCrc16Xmodem() {
        // 0x31C3 is the standard CRC-16/XMODEM check value for ASCII "123456789"; the second call
        // shows the offset skips leading bytes, and the last argument is the initial value 0.
        assertEquals(0x31C3, helper.Mini_calc_crc("123456789".getBytes(), 0, 9, 0));
        assertEquals(0x31C3, helper.Mini_calc_crc("xx123456789".getBytes(), 2, 9, 0));
    }
}
