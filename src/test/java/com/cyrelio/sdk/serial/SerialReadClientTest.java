/*
 * Exercises SerialReadClient's commands against a SerialReaderDevice thread serving a temporary
 * file path, checking both the parsed results and the raw frames the client wrote. Each test
 * queues answers on the device by command byte, sub-command byte and status byte, calls one client
 * method, then checks the return code and the newest frame in device.received through last().
 * openPort starts the device with a device-info answer already queued before it opens the port,
 * and closePort closes the port before interrupting the device thread. The client is a shared
 * singleton, so each test starts from the port openPort opened.
 */
package com.cyrelio.sdk.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialReadClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * getInstance hands back one shared client, so its port state carries from test to test unless
     * closePort runs.
     */
    private final SerialReadClient client = SerialReadClient.getInstance();
    private SerialReaderDevice device;
    private String path;

    @Before
    public void openPort() throws Exception {
        File tty = folder.newFile("ttyS3");
        path = tty.getAbsolutePath();
        // Answers are keyed by command and sub-command byte; the third value is the status byte
        // the device reports and the array is the payload after it, the layout cardData builds.
        device = new SerialReaderDevice(path, client.A_pre.length + 1)
                .answer(9, 1, 0x90, "KT8000_V1.25_201912123456".getBytes(StandardCharsets.US_ASCII));
        device.start();
        // 115200 is the baud rate; openSerialPort returns 0 when the port opens.
        assertEquals(0, client.openSerialPort(path, 115200));
    }

    @After
    public void closePort() {
        // The port is closed first so each test leaves the singleton closed for the next openPort.
        client.closeSerialPort();
        device.interrupt();
    }

    @Test
    public void getDeviceInfoParsesTheReadersAnswer() {
        DeviceInfo info = client.getDeviceInfo();
        assertEquals(0, info.retCode);
        assertEquals("KT8000_V1.25_201912123456", info.data);
        // deviceType and id are the segments of the version string before the first underscore and
        // after the last, as the assertions show.
        assertEquals("KT8000", info.deviceType);
        assertEquals("201912123456", new String(info.id));
    }

    @Test
    public void readCertWithoutNetSearchesSelectsAndParsesTheCard() {
        // The read runs three exchanges in order: command 32 sub 1, command 32 sub 2, then command
        // 48 sub 16 returning cardData. The first two answer status 0 with no payload, the last
        // 0x90.
        device.answer(32, 1, 0, new byte[0]).answer(32, 2, 0, new byte[0]).answer(48, 16, 0x90, cardData());
        IDCardItem card = client.readCertWithoutNet();
        // A successful card read reports retCode 1, not the 0 the other commands use.
        assertEquals(1, card.retCode);
        assertEquals("张三", card.partyName);
        // Gender and nation come back as words mapped from the one- and two-digit codes in
        // cardData's text.
        assertEquals("男", card.gender);
        assertEquals("汉", card.nation);
        assertEquals("19900101", card.bornDay);
        assertEquals("北京市东城区东长安街1号", card.certAddress);
        assertEquals("11010119900101123X", card.certNumber);
        assertEquals("20300101", card.expDate);
        // picData is the 1024-byte block after the 256 text bytes, matching the second length in
        // cardData's header.
        assertEquals(1024, card.picData.length);
        // The newest frame is still the read command, so nothing was sent after the card was read.
        assertArrayEquals(new byte[]{48, 16}, Arrays.copyOf(last(), 2));
    }

    @Test
    public void readCertWithoutNetStopsWhenTheSearchFails() {
        device.answer(32, 1, 0x80, new byte[0]);
        // A non-zero search status is returned as retCode (0x80 gives 128) and the client stops,
        // so the newest frame is still command 32 sub 1.
        assertEquals(128, client.readCertWithoutNet().retCode);
        assertEquals(32, last()[0]);
        assertEquals(1, last()[1]);
    }

    @Test
    public void closedPortRefusesCommands() {
        client.closeSerialPort();
        // Each command returns 225 on a closed port, whether the method returns a code or a result
        // object.
        assertEquals(225, client.readCertWithoutNet().retCode);
        assertEquals(225, client.fingerModuleOper(1));
        assertEquals(225, client.getDeviceInfo().retCode);
    }

    @Test
    public void readCertWithNetNeedsTheServer() {
        // No server is configured in this test, and the sync read returns 7.
        assertEquals(7, client.readCardWithSync().retCode);
    }

    @Test
    public void checkUpdateReportsAMissingLocalVersion() {
        device.answer(9, 1, 0x6A, new byte[0]);
        List<Message> messages = new ArrayList<>();
        // Each message is copied with Message.obtain because the looper recycles the original
        // after dispatch.
        client.checkUpdate(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))), "KT8000");
        // idle runs what was posted to the paused main looper, so the list is filled before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        // With the device-info exchange now answering status 0x6A, checkUpdate posts exactly one
        // message, with what 4100.
        assertEquals(4100, messages.get(0).what);
    }

    @Test
    public void fingerModuleOperSwitchesTheModule() {
        device.answer(0x0A, 0x03, 0x90, new byte[0]);
        assertEquals(0, client.fingerModuleOper(1));
        // The frame carries command 0x0A, sub 0x03 and the requested mode byte.
        assertArrayEquals(new byte[]{0x0A, 0x03, 0x01}, Arrays.copyOf(last(), 3));
        // Mode 7 returns 240 without any answer queued for it.
        assertEquals(240, client.fingerModuleOper(7));
    }

    @Test
    public void i2cReadAndWriteCrypt() {
        device.answer(0x12, 0x00, 0x90, new byte[]{1, 2, 3, 4});
        byte[] data = new byte[4];
        assertEquals(0, client.I2C_ReadCrypt(data, 5));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, data);
        // The second argument of I2C_ReadCrypt travels as the third frame byte.
        assertEquals(5, last()[2]);

        device.answer(0x11, 0x00, 0x90, new byte[0]);
        assertEquals(0, client.I2C_WriteCrypt(new byte[]{7, 8, 9}, 2));
        // Only the first len bytes are sent: length 2 of {7, 8, 9} puts 7, 8 after the two command
        // bytes.
        assertArrayEquals(new byte[]{0x11, 0x00, 7, 8}, Arrays.copyOf(last(), 4));
        device.answer(0x11, 0x00, 0x6A, new byte[0]);
        // A status other than 0x90 comes back unchanged as the return value.
        assertEquals(0x6A, client.I2C_WriteCrypt(new byte[]{7}, 1));
    }

    @Test
    public void samResetAndStatus() {
        device.answer(16, -1, 0x90, new byte[0]).answer(17, -1, 0x90, new byte[0]);
        // Status 0x90 maps to 0 for both SAM calls; any other status, 0x61 below, is returned as
        // is.
        assertEquals(0, client.SDT_ResetSAM());
        assertEquals(0, client.SDT_GetSAMStatus());
        device.answer(17, -1, 0x61, new byte[0]);
        assertEquals(0x61, client.SDT_GetSAMStatus());
    }

    @Test
    public void cardPowerOnAndOffReportTheReadersStatus() {
        // Power on and off share command 8 with subs 2 and 4; each returns 0 on 0x90 and otherwise
        // the status byte.
        device.answer(8, 2, 0x90, new byte[0]).answer(8, 4, 0x6A, new byte[0]);
        assertEquals(0, client.cardPowerOn());
        assertEquals(0x6A, client.cardPowerOff());
        device.answer(8, 2, 0x6A, new byte[0]);
        assertEquals(0x6A, client.cardPowerOn());
    }

    @Test
    public void sendApduCommandReturnsTheCardsAnswer() {
        device.answer(8, 16, 0x90, new byte[]{0x6F, 0x15, (byte) 0x90, 0x00});
        byte[] rcv = new byte[16];
        short[] rcvLen = new short[1];
        // The payload after the status is copied into rcv and its length into rcvLen[0].
        assertEquals(0, client.sendApduCommand(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00}, rcv, rcvLen));
        assertEquals(4, rcvLen[0]);
        assertArrayEquals(new byte[]{0x6F, 0x15, (byte) 0x90, 0x00}, Arrays.copyOf(rcv, 4));
        // A null APDU returns -1.
        assertEquals(-1, client.sendApduCommand(null, rcv, rcvLen));
    }

    @Test
    public void m1CardReadAndWrite() {
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        byte[] key = {1, 2, 3, 4, 5, 6};
        // M1 read uses command 6 sub 16 and write command 6 sub 17.
        device.answer(6, 16, 0x90, block).answer(6, 17, 0x90, new byte[0]);
        byte[] read = new byte[16];
        assertEquals(0, client.readM1Card((byte) 1, (byte) 2, key, read));
        assertArrayEquals(block, read);
        // The read frame is command, sub, the two byte arguments 1 and 2, then the six key bytes.
        assertArrayEquals(new byte[]{6, 16, 1, 2, 1, 2, 3, 4, 5, 6}, Arrays.copyOf(last(), 10));
        assertEquals(0, client.writeM1Card((byte) 1, (byte) 2, key, block));
        // A first argument of 64 and a key shorter than six bytes are both rejected with 8.
        assertEquals(8, client.readM1Card((byte) 64, (byte) 2, key, read));
        assertEquals(8, client.writeM1Card((byte) 1, (byte) 2, new byte[5], block));
    }

    @Test
    public void imsiReadAndWrite() {
        // ef is the nine-byte IMSI content whose decoding is the 15-digit string asserted below;
        // WriteIMSI must produce the same nine bytes.
        byte[] ef = {0x08, 0x49, 0x06, 0x10, 0x21, 0x43, 0x65, (byte) 0x87, 0x09};
        device.answer(8, 97, 0x90, ef).answer(8, 98, 0x90, new byte[0]);
        byte[] status = new byte[1];
        byte[] imsi = new byte[15];
        byte[] imsiLen = new byte[1];
        // ReadIMSI returns 1 on success and fills status[0], imsi and imsiLen[0].
        assertEquals(1, client.ReadIMSI((byte) 1, status, imsi, imsiLen, new byte[15], new byte[1]));
        assertEquals(1, status[0]);
        assertEquals(15, imsiLen[0]);
        assertEquals("460011234567890", new String(imsi, StandardCharsets.US_ASCII));

        assertEquals(1, client.WriteIMSI("460011234567890".getBytes(StandardCharsets.US_ASCII), null));
        // The written frame carries the encoded IMSI right after the two command bytes.
        assertArrayEquals(ef, Arrays.copyOfRange(last(), 2, 11));
    }

    @Test
    public void readSmscAndIccid() {
        device.answer(8, 100, 0x90, new byte[]{0, 0, 0, 0x31, 0x08, 0x10, 0x00, 0x05, (byte) 0xF0})
                .answer(8, 1, 0x90, "89860012345678901234".getBytes(StandardCharsets.US_ASCII));
        // readSMSC returns the number decoded from the command 8 sub 100 payload, readICCID the
        // command 8 sub 1 payload as text.
        assertEquals("13800100500", client.readSMSC());
        assertEquals("89860012345678901234", client.readICCID());
        device.answer(8, 100, 0x6A, new byte[0]);
        // When that command fails, readSMSC falls back to the fixed string "106".
        assertEquals("106", client.readSMSC());
    }

    @Test
    public void updateMcuSecretSendsTheKey() {
        device.answer(10, 5, 0x90, new byte[0]);
        byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, client.updateMCUSecret(key));
        // The 16 key bytes follow the two command bytes in the frame.
        assertArrayEquals(key, Arrays.copyOfRange(last(), 2, 18));
    }

    private byte[] last() {
        // received holds every frame the device got, in order; this returns the newest and throws
        // if none arrived.
        return device.received.get(device.received.size() - 1);
    }

    /** Card data as the reader sends it after the status byte: lengths, 256 bytes of text, photo, fingerprint. */
    static byte[] cardData() {
        // Each field is padded with spaces to a fixed width, making 128 characters and so 256
        // bytes in UTF-16LE.
        String text = pad("张三", 15) + "1" + "01" + "19900101" + pad("北京市东城区东长安街1号", 35)
                + "11010119900101123X" + pad("北京市公安局东城分局", 15) + "20200101" + "20300101" + pad("", 18);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Three little-endian 16-bit lengths: 0x0100 = 256 text bytes, then 0x0400 = 1024 for the
        // photo and 1024 for the fingerprint.
        os.write(new byte[]{0x01, 0x00, 0x04, 0x00, 0x04, 0x00}, 0, 6);
        byte[] t = text.getBytes(StandardCharsets.UTF_16LE);
        os.write(t, 0, t.length);
        // 2048 zero bytes fill the photo and fingerprint blocks.
        os.write(new byte[2048], 0, 2048);
        return os.toByteArray();
    }

    private static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        // A string already n characters or longer comes back unchanged.
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
