/*
 * Drives an identity-card reader and SIM or PSAM card functions over one of three device links,
 * chosen by connectionMode (1 Bluetooth, 2 USB, 3 UART), plus a server socket. The Mini_* methods
 * all follow one synchronous pattern: build a command body, wrap it with encodeSyncFrame and two
 * command bytes, write it with send, wait with recv, unpack it with parseFrame, then check a
 * leading status byte and copy the length-checked fields out through fitsCopy. readCard instead
 * runs an asynchronous exchange with the server and the reader. It polls the volatile step, result
 * and cancelled fields while each receive callback starts a new thread running a task given this
 * helper. setTheServer must be called before connect_server or readCard, and the link object for
 * the chosen mode must be set first.
 */
package com.pelvobex.SYDReader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvobex.com.DeviceInfo;
import com.pelvobex.packet.ByteUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements ReceiveCallback, so any link that has this helper registered through setmListener
 * calls back into OnRecServerData or OnRecUsbData.
 */
public class SYDReaderHelper implements ReceiveCallback {

    /**
     * USB link used when connectionMode is 2; setmUsbHost registers this helper as its listener,
     * and close sets it back to null.
     */
    UsbHost usbHost = null;

    /**
     * Created only by setTheServer; connect_server dereferences it without a null check, so it
     * must be configured first.
     */
    SocketClient serverClient;

    private int serverPort;

    private String serverHost;

    private Context context;

    private Handler handler = null;

    /**
     * Bluetooth link for connectionMode 1; registerBlueCard creates, reconnects or reuses it, and
     * close always sets it to null.
     */
    BluetoothClient bluetoothClient = null;

    /**
     * UART link for connectionMode 3; readCard opens it before each card command and closes it on
     * each exit from that command.
     */
    UartCominicat uartCommunicator = null;

    /**
     * readCard resets this to "FFFF" before every pre-occupy packet and uses the current value to
     * frame the card command; close also uses it to build its exchange frame.
     */
    String sessionKey = "FFFF";

    /**
     * Selects the link in send, recv and readCard; any value other than 1, 2 or 3 makes send
     * return false and recv return 0.
     */
    int connectionMode = 1;

    /**
     * Drives readCard's state machine: 0 sends a pre-occupy packet, 1 waits, 4 resends after a
     * pause, 3 starts a new outer pass, and any other value sends the card command. It is volatile
     * so writes made from other threads are seen by the polling loop.
     */
    volatile int step = 0;

    /**
     * Outer-pass budget for readCard, reset to 3 at the start of each read.
     */
    private int retryCount = 3;

    PacketCodec responseParser = new PacketCodec();

    public int protocolVersion = 0x01;

    private String errMessage = null;

    /**
     * Highest progress value already reported through the handler; readCard resets it to 0 so a
     * new read can report from the start.
     */
    int progress = 0;

    /**
     * Static, so it is shared by all helpers; readCard sets it to 0x01 each time it sends a
     * pre-occupy packet.
     */
    public static int readState = 0x00;

    /**
     * Static device id, written by getDeviceId and embedded in every pre-occupy packet.
     */
    public static String deviceId = "0";

    /**
     * Created lazily by readCard. Once it is non-null, close sends an exchange frame over USB
     * before closing that link.
     */
    CommandBuilder cardReader = null;

    /**
     * getImage and getImagelen hand out these arrays themselves rather than copies, so callers see
     * any later writes.
     */
    byte[] image = new byte[2048];

    short[] imageLength = new short[1];

    /**
     * Outcome slot polled by readCard: it is set to 0 before each card command, and the wait ends
     * when it changes. err_tip sets it to -1, 1 ends the read, and only 10 causes the command to
     * repeat.
     */
    volatile int result = 0;

    /**
     * Stored by the four-argument setTheServer; connect_server uses only the primary host and
     * port.
     */
    private String backupHost;

    private int backupPort;

    /**
     * Last device description parsed by get_deviceinfo; it is kept even after a later call fails.
     */
    private DeviceInfo device_info;

    private int errType = 0;

    int waitCount = 5;

    private String bmpPath;

    byte[] buffer = new byte[4096];

    int bufferOffset = 0;

    /**
     * Checked by readCard after each card-command reply; when true, the read returns at once. It
     * is volatile so another thread can set it.
     */
    volatile boolean cancelled = false;

    IdCardInfo idCardInfo;

    IdentityCardZ identityCard;

    /**
     * context is assigned before getDeviceId runs, because that call reads the telephony service
     * from it.
     */
    public SYDReaderHelper(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
        getDeviceId();
    }


    /**
     * Each server-data callback starts its own thread, so several CardResponseTask instances can
     * run at once if data arrives repeatedly.
     */
    private void deal_socket_out() {
        new Thread(new CardResponseTask(SYDReaderHelper.this)).start();
    }

    /**
     * Same as the socket path, but for link data: each callback starts a new ReceiveTask thread
     * that is given this helper.
     */
    private void deal_usb_out() {
        new Thread(new ReceiveTask(SYDReaderHelper.this)).start();
    }

    /**
     * Marks the current read as failed and picks the message by negating the code, so err_id must
     * be zero or negative and its magnitude must index ERROR_DESC; for example, -7 reads entry 7.
     * Setting result to -1 also ends readCard's wait loop if this runs on another thread.
     */
    final void err_tip(int err_id, boolean close) {
        result = -1;

        errMessage = ConsantHelper.ERROR_DESC[0 - err_id];
    }

    /**
     * Turns a compact yyyyMMdd date into the long Chinese form; for example, "19900102" becomes
     * "1990年01月02日". If parsing fails, the input string is returned unchanged.
     */
    final String formatBirth(String result) {
        try {
            SimpleDateFormat fd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            Date d = fd.parse(result);
            // The same formatter is reused for output by swapping its pattern after the parse has
            // already produced the Date.
            fd.applyPattern("yyyy年MM月dd日");
            result = fd.format(d);
        } catch (ParseException e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reformats a "start-end" validity range; for example, "20150101-20250101" becomes
     * "2015.01.01-2025.01.01". The input must contain a hyphen, and only ParseException is caught,
     * so any other exception reaches the caller.
     */
    final String formatPeriod(String result) {
        try {
            // Splits at the first hyphen: everything before it is the start date and everything
            // after it is the end text.
            int pos = result.indexOf("-");
            String first, second;
            first = result.substring(0, pos);
            second = result.substring(pos + 1);
            SimpleDateFormat fd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            SimpleDateFormat out = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            Date d1 = fd.parse(first);
            // An end part containing 长期 is not parsed as a date; it is kept as a literal suffix,
            // giving for example "2015.01.01-长期".
            if (second.contains("长期")) {
                result = out.format(d1) + "-长期";
            } else {
                Date d2 = fd.parse(second);
                result = out.format(d1) + "-" + out.format(d2);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 根据数据，对数据进行解析
     */
    private IdCardInfo getIdFromArray(byte[] message) {
        // Decodes a fixed-layout record of UTF-16LE text fields followed by raw photo bytes. Each
        // field is copied from a fixed offset and trimmed of padding, and gender and nation codes
        // are mapped through CardCodeTables. Any exception, such as a short array or a non-numeric
        // code, is caught and the method returns null.
        IdCardInfo info = null;

        try {

            byte[] name = new byte[30];
            // Name: 30 bytes at offset 10, which is 15 UTF-16 characters; each later field begins
            // where the previous one ends.
            System.arraycopy(message, 10, name, 0, 30);
            String names = new String(name, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "名字已读取");
            System.out.println("名字已读取");
            byte[] sex = new byte[2];
            System.arraycopy(message, 40, sex, 0, 2);
            String sexs = new String(sex, "utf-16le").trim();
            // Integer.valueOf throws NumberFormatException on a blank or non-digit code; the catch
            // below turns that into a null result.
            sexs = CardCodeTables.getGender(Integer.valueOf(sexs));
            DebugLog.debug("GetIdInfoUtil", "性别已读取");
            System.out.println("性别已读取");
            byte[] nation = new byte[4];
            System.arraycopy(message, 42, nation, 0, 4);
            String nati = new String(nation, "utf-16le").trim();
            nati = CardCodeTables.getNation(Integer.valueOf(nati));
            DebugLog.debug("GetIdInfoUtil", "民族已读取");
            System.out.println("民族已读取");
            // Birth date: 16 bytes at offset 46, which is 8 UTF-16 characters, kept as raw text
            // and not reformatted here.
            byte[] year = new byte[16];
            System.arraycopy(message, 46, year, 0, 16);
            String years = new String(year, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "出生日期已读取");
            System.out.println("出生日期已读取");
            byte[] address = new byte[70];
            System.arraycopy(message, 62, address, 0, 70);
            String addre = new String(address, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "地址已读取");
            System.out.println("地址已读取");
            byte[] card = new byte[36];
            System.arraycopy(message, 132, card, 0, 36);
            String cardNo = new String(card, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "身份证号已读取");
            System.out.println("身份证号已读取");
            byte[] ge = new byte[30];
            System.arraycopy(message, 168, ge, 0, 30);
            String from = new String(ge, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "签发机构已读取");
            System.out.println("签发机构已读取");
            byte[] sendDate1 = new byte[16];
            System.arraycopy(message, 198, sendDate1, 0, 16);
            String sendDate = new String(sendDate1, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "生效日期已读取");
            System.out.println("生效日期已读取");
            byte[] ungDate1 = new byte[16];
            System.arraycopy(message, 214, ungDate1, 0, 16);
            String ungDate = new String(ungDate1, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "截止日期已读取");
            System.out.println("截止日期已读取");
            byte[] mark1 = new byte[36];
            System.arraycopy(message, 230, mark1, 0, 36);
            String mark = new String(mark1, "utf-16le").trim();
            DebugLog.debug("GetIdInfoUtil", "备注已读取");
            System.out.println("备注已读取");
            // The photo is copied as 1024 raw bytes from offset 266, so message must be at least
            // 1290 bytes long or arraycopy throws.
            byte[] photo = new byte[1024];
            System.arraycopy(message, 266, photo, 0, 1024);


            info = new IdCardInfo(names, sexs, nati, years, addre, cardNo, from, sendDate, ungDate, mark, photo);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Returns the static id that the most recent getDeviceId call wrote, whichever helper instance
     * ran it.
     */
    public static String getstaticDeviceId() {

        return deviceId;
    }

    /**
     * Reports progress only when it rises and a handler exists, posting what=-10000 with the value
     * in arg1. For example, after 8 a call with 15 is sent, but a second 15 or a 10 is dropped.
     */
    final void handle_progress(int count) {
        if (progress < count && handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = -10000;
            msg.arg1 = count;
            handler.sendMessage(msg);

            progress = count;
        }

    }

    /**
     * Replaces the shared buffer with a copy of the first len bytes and clears the ready flag
     * before the new data is in place; len must not exceed data.length.
     */
    private void reset(byte[] data, int len) {
        SharedState.ready = false;
        SharedState.buffer = new byte[len];
        System.arraycopy(data, 0, SharedState.buffer, 0, len);
    }

    /**
     * The arguments are passed in a different order: SeededCrc.calcCrc takes the seed before the
     * length.
     */
    public int Mini_calc_crc(byte[] data, int pos, int len, int seed) {

        return SeededCrc.calcCrc(data, pos, seed, len);
    }

    /**
     * Guards arraycopy into offset 0 of dest. It tests srcPos <= src.length - len instead of
     * srcPos + len <= src.length so the sum cannot overflow. For example, with src of 1024 bytes,
     * srcPos 3 and len 1022, 3 <= 2 fails and the copy is refused.
     */
    private static boolean fitsCopy(byte[] src, int srcPos, byte[] dest, int len) {
        return len >= 0 && srcPos >= 0 && srcPos <= src.length - len && len <= dest.length;
    }

    /**
     * Requests an identifier with command 0D 04 and an empty body, and returns its bytes as a hex
     * string. It returns null if sending, receiving or unpacking fails, if the status is nonzero,
     * if the length does not fit, or if the length is zero.
     */
    public String Mini_get_idcarddn_mid() {//0d04
        String sn = null;
        byte[] sn_hex = new byte[1024];
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;

        index = 0;
        body = new byte[256];
        // index is 0 here, so the frame carries only the two command bytes and no body.
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x0D, (byte) 0x04, body, index, tx_buf);


        if (!send(tx_buf, 0, tx_len[0])) {
            DebugLog.debug("", "send 0D02(Mini_dn_get_mid) packet failed!");
        } else {
            // recv returning 0 is the only no-reply signal; any positive count is passed to
            // parseFrame as the frame length.
            res2 = recv(rx_buf, 3000);
            if (res2 == 0) {
                //未接收到回复
                DebugLog.debug("", "recv 0D02(Mini_dn_get_mid) reply failed!");

            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                DebugLog.debug("", "analyse 0D02(Mini_dn_get_mid) packet failed!");
            } else {
                index = 0;
                // 长度按单字节保存
                byte[] out_len = new byte[1];
                // Byte 0 of every unpacked reply is a status byte, and 0x00 means success.
                if (result[index + 0] != 0x00) {
                    res1 = -1;
                } else {
                    //SN
                    out_len[0] = 0;
                    out_len[0] = result[index + 1];
                    // out_len is a byte array, so the compound |= narrows back to eight bits and
                    // the shifted high byte contributes nothing; the length is result[1] alone. A
                    // value of 0x80 or more reads as negative, and fitsCopy then rejects it.
                    out_len[0] |= (result[index + 2] << 8);
                    if (fitsCopy(result, index + 3, sn_hex, out_len[0])) {
                        System.arraycopy(result, index + 3, sn_hex, 0, out_len[0]);
                        res1 = 0;
                    } else {
                        res1 = -1;
                    }
                }
                if (res1 != 0) {
                    DebugLog.debug("", "030F(Mini_dn_get_mid) failed!");
                } else if (out_len[0] > 0) {
                    // Only the first out_len bytes are converted, so stale bytes later in the
                    // 1024-byte sn_hex never appear in the string.
                    sn = HexUtil.bytesToHex(sn_hex, 0, out_len[0]);
                }
            }
        }
        return sn;
    }

    /**
     * Sends update query B0 05 with one type byte and unpacks the status, a parameter byte, a
     * length-prefixed parameter block and a byte-length file block into the caller's arrays. It
     * returns -1 on send, receive or unpack failure, 0 when the update status byte is zero, and 1
     * otherwise.
     */
    public int Mini_get_update_info_mid(byte UpdateType, byte[] update_status,
                                        byte[] update_para, byte[] getpara, short[] getparaLen, byte[] flie_data, byte[] flie_dataLen) {//b005
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body;
        int index = 0;
        int res2 = 0;
        int ret;

        body = new byte[1024];
        index = 0;
        body[index++] = UpdateType;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0xB0, (byte) 0x05,
                body, index, tx_buf);

        if (!send(tx_buf, 0, tx_len[0])) {
            ret = -1;
            DebugLog.debug("", "send B005(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                ret = -1;
                //未接收到回复
                DebugLog.debug("", "recv B005(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                ret = -1;
                //解包失败
                DebugLog.debug("", "analyse B005(Mini_get_update_info_mid) packet failed!");
            } else {
                index = 0;
                // The status is cleared first. If the reply's own status is nonzero or its
                // declared length check fails, update_status stays 0 and the method returns 0.
                update_status[0] = 0;
                int[] in_len = new int[1];
                in_len[0] = resultLen[0];


                // The 16-bit length the reply declares in bytes 1 and 2 must not exceed the number
                // of bytes parseFrame actually produced.
                if ((result[index + 0] == 0x00)
                        && ((result[index + 1] | (result[index + 2] << 8)) <= in_len[0])) {
                    byte[] ena = new byte[1];
                    ena[0] = result[index + 3];
                    update_status[0] = result[index + 4];
                    update_para[0] = result[index + 5];
                    // Parameter length is little-endian in bytes 6 and 7; a value that ends up
                    // negative or too large fails fitsCopy, and the outputs after update_para are
                    // then left untouched.
                    getparaLen[0] = result[index + 6];
                    getparaLen[0] |= (result[index + 7] << 8);
                    // The extra bound makes sure the file-length byte that follows the parameter
                    // block lies inside result before it is read.
                    if (fitsCopy(result, index + 8, getpara, getparaLen[0])
                            && index + 8 + getparaLen[0] < result.length) {
                        System.arraycopy(result, index + 8, getpara, 0, getparaLen[0]);

                        // File length is a single signed byte, so lengths of 0x80 and above are
                        // negative and fitsCopy skips the copy.
                        byte flie_len = result[index + 8 + getparaLen[0]];
                        if (fitsCopy(result, index + 8 + getparaLen[0] + 1, flie_data, flie_len)) {
                            System.arraycopy(result, index + 8 + getparaLen[0] + 1, flie_data, 0, flie_len);
                            flie_dataLen[0] = (byte) flie_len;
                        }
                    }
                }
                ret = (update_status[0] == 0) ? 0 : 1;
            }
        }
        return ret;
    }

    /**
     * Sends handshake 00 01 with a one-byte body and returns 1 only when a reply arrives, unpacks
     * and carries status 0; otherwise it returns -1.
     */
    public int Mini_handshake_mid() {
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];
        body[index++] = (byte) 0x53;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x00, (byte) 0x01, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0001(Mini_handshake_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 3000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0001(Mini_handshake_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0001(Mini_handshake_mid) packet failed!");
            } else {
                // index is still 0 here, so this reads the status byte of the unpacked reply.
                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "0001(Mini_handshake_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }


        return ok ? 1 : -1;
    }

    /**
     * Requests the card record with 0A 04 and an empty body, using 2048-byte buffers because the
     * reply is larger than the other commands'. The bytes after the status are copied into fp and
     * their count into fp_len[0]. It returns 1 on success and -1 on any failure.
     */
    public int Mini_idcard_read(short[] fp_len, byte[] fp) {
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[2048];
        byte[] result = new byte[2048];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;
        DebugLog.debug("", "send 0A04(Mini_idcard_read) packet start");
        index = 0;
        body = new byte[256];
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x0A, (byte) 0x04, body, index, tx_buf);

        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0A04(Mini_idcard_read) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0A04(Mini_idcard_read) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0A04(Mini_idcard_read) packet failed!");
            } else {
                index = 0;
                int out_len;
                int in_len;

                in_len = resultLen[0];
                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 == 0) {
                    // The payload is everything after the status byte. An empty unpacked reply
                    // gives -1, which fitsCopy rejects, so the method returns -1.
                    out_len = in_len - 1;
                    if (fitsCopy(result, index + 1, fp, out_len)) {
                        fp_len[0] = (short) out_len;
                        System.arraycopy(result, index + 1, fp, 0, fp_len[0]);
                        res1 = 0;
                    } else {
                        res1 = -1;
                    }
                }

                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "0A04(Mini_idcard_read) failed!");
                } else {
                    ok = true;
                }
            }
        }
        return ok ? 1 : -1;
    }

    /**
     * Sends 03 06 with the PSAM number, a length word, the key, the algorithm byte and the
     * length-prefixed data, and copies the reply data into rcv_data. A nonzero device status
     * appears only in the log, because the method returns just 1 or -1.
     */
    public int Mini_psam_des_encrypt_mid(byte[] snd_data, byte snd_len, byte psamno, byte[] key,
                                         byte algo, byte[] rcv_data) {//0306
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];
        body[index++] = psamno;
        // Example: snd_len 16 gives thisLen 27, written little-endian as 0x1B then 0x00. The whole
        // body must fit the 256-byte buffer.
        int thisLen = snd_len + 11;
        body[index++] = (byte) (thisLen >> 0);
        body[index++] = (byte) (thisLen >> 8);
        System.arraycopy(key, 0, body, index, key.length);
        index += key.length;
        body[index++] = algo;
        // snd_len is a byte, so the high byte written next is 0x00 for lengths up to 127, and 0xFF
        // when sign extension makes the value negative.
        body[index++] = (byte) (snd_len >> 0);
        body[index++] = (byte) (snd_len >> 8);
        System.arraycopy(snd_data, 0, body, index, snd_len);
        index += snd_len;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x06, body, index,
                tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0306(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0306(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0306(Mini_psam_des_encrypt_mid) packet failed!");
            } else {
                index = 0;
                int[] out_len = new int[1];

                res1 = 0;
                // The raw status byte is kept so the failure log can print it in hex.
                if (result[index + 0] != 0x00) {
                    res1 = result[index + 0];
                } else {
                    // The two length bytes go through ByteUtil.bytesToInt and are narrowed to
                    // short; a zero length is success with nothing copied.
                    out_len[0] = (short) ByteUtil.bytesToInt(new byte[]{result[index + 1], result[index + 2]});
                    res1 = 0;
                    if (out_len[0] != 0) {
                        if (fitsCopy(result, index + 3, rcv_data, out_len[0])) {
                            System.arraycopy(result, index + 3, rcv_data, 0, out_len[0]);
                        } else {
                            res1 = -1;
                        }
                    }
                }
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", String.format("0306(Mini_psam_des_encrypt_mid) failed, res=0x%02x",
                            res1));
                } else {
                    ok = true;
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Sends 03 07 with the slot index, two fixed bytes and the idTpye bytes. On status 0 it copies
     * 17 bytes into body_out and 8 into sam_state, and it returns 1 or -1.
     */
    public int Mini_psam_id_get_mid(byte slotidx, byte[] idTpye, byte[] body_out,
                                    byte[] sam_state) {//0307
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];
        body[index++] = slotidx;
        // These two fixed bytes are sent as they are, between the slot byte and the id-type bytes.
        body[index++] = 0x08;
        body[index++] = 0x00;
        System.arraycopy(idTpye, 0, body, index, idTpye.length);
        index += idTpye.length;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 3, (byte) 7, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0307(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0307(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0307(Mini_psam_id_get_mid) packet failed!");
            } else {
                index = 0;

                res1 = (result[index + 0] != 0x00) ? result[index + 0] : 0;
                if (res1 == 0) {
                    // These copies are not passed through fitsCopy, so body_out must hold at least
                    // 17 bytes and sam_state at least 8, or arraycopy throws.
                    System.arraycopy(result, index + 3, body_out, 0, 17);
                    System.arraycopy(result, index + 20, sam_state, 0, 8);
                    res1 = 0;
                }
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", String.format("0307(Mini_psam_id_get_mid) failed, res=0x%02x",
                            res1));
                } else {
                    ok = true;
                }
            }
        }
        return ok ? 1 : -1;
    }

    /**
     * Sends 03 08 to change a power-on password: mode byte, length word, divdata, then old and new
     * passwords, each with a length byte. It returns 1 on success, -1 when sending, receiving or
     * unpacking fails, -6 for an unexpected reply header, and otherwise the device's own result
     * byte.
     */
    public int Mini_psam_poweron_password_modify_mid(byte[] old_pass, byte old_pass_len,
                                                      byte[] new_pass, byte new_pass_len, byte[] fret_cnt,
                                                      byte chkmode, byte[] divdata) {//0308
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        int ret;

        index = 0;
        body = new byte[256];
        body[index++] = chkmode;
        // Example: old and new passwords of 6 bytes each give 8 + 1 + 6 + 1 + 6 = 22, written as
        // 0x16 then 0x00.
        int thisLen = 8 + 1 + old_pass_len + 1 + new_pass_len;
        body[index++] = (byte) (thisLen >> 0);
        body[index++] = (byte) (thisLen >> 8);
        System.arraycopy(divdata, 0, body, index, divdata.length);
        index += divdata.length;
        body[index++] = old_pass_len;
        System.arraycopy(old_pass, 0, body, index, old_pass_len);
        index += old_pass_len;
        body[index++] = new_pass_len;
        System.arraycopy(new_pass, 0, body, index, new_pass_len);
        index += new_pass_len;

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x08, body, index,
                tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ret = -1;
            DebugLog.debug("", "send 0308(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ret = -1;
                DebugLog.debug("", "recv 0308(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ret = -1;
                DebugLog.debug("", "analyse 0308(Mini_psam_poweron_password_modify_mid) packet failed!");
            } else {
                index = 0;

                // This reply uses a different header from the other commands: byte 0 must be 0x45
                // and byte 1 must be 0x00, with the result code in byte 2.
                if ((result[index + 0] == 0x45) && (result[index + 1] == 0x00)) {
                    res1 = result[index + 2];
                    if (res1 != 0) {
                        // fret_cnt is written only when the device reports failure and the 16-bit
                        // field after the code is nonzero; otherwise it keeps the caller's value.
                        int f = ByteUtil.bytesToInt(new byte[]{result[index + 3], result[index + 4]});
                        if (f != 0) {
                            fret_cnt[0] = result[index + 5];
                        }
                    }
                } else {
                    res1 = -6;
                }
                // The device code is returned as it is, so callers can tell a rejected password
                // from a transport failure.
                if (res1 != 0) {
                    DebugLog.debug("", String.format(
                            "0308(Mini_psam_poweron_password_modify_mid) failed, res=0x%02x", res1));
                    // 失败时返回设备的错误码
                    ret = res1;
                } else {
                    ret = 1;
                }
            }
        }

        return ret;
    }

    /**
     * Sends 03 03 with the slot index; it returns 1 when the reply status is 0 and -1 otherwise.
     */
    public int Mini_psam_pwrdown_mid(byte slotidx) {//0303
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];


        body[index++] = slotidx;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 3, (byte) 3, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0303(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0303(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0303(Mini_psam_pwrdown_mid) packet failed!");
            } else {
                index = 0;

                res1 = (result[index + 0] != 0x00) ? result[index + 0] : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "0303(Mini_psam_pwrdown_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }
        return ok ? 1 : -1;
    }

    /**
     * Sends 03 02 with a slot and mode and copies the reply after the status byte into fatr_data,
     * with its length in fatr_len[0]. It returns 1 on success and -1 otherwise.
     */
    public int Mini_psam_pwrup_mid(byte slotidx, byte pmode, byte[] fatr_data, int[] fatr_len) {//0302
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        if (fatr_len != null) {
            fatr_len[0] = 0;
        } else {
            fatr_len = new int[1];
        }

        // A null ATR buffer is replaced by a local 1024-byte array, so the reply is checked but
        // discarded.
        if (fatr_data == null) {
            fatr_data = new byte[1024];
        }
        index = 0;
        body = new byte[256];
        body[index++] = slotidx;
        body[index++] = pmode;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 3, (byte) 2, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 0302(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 0302(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 0302(Mini_psam_pwrup_mid) packet failed!");
            } else {
                index = 0;
                int out_atr_len = 0;
                int in_body_len;

                in_body_len = resultLen[0];
                res1 = (result[index + 0] != 0x00) ? result[index + 0] : 0;
                if (res1 == 0) {

                    // The ATR length is the unpacked reply length minus the status byte; a length
                    // of zero is still success.
                    out_atr_len = in_body_len - 1;
                    fatr_len[0] = out_atr_len;
                    if (fatr_len[0] != 0) {
                        Log.d("", "unpack0302:" + fatr_len[0]);
                        if (fitsCopy(result, index + 1, fatr_data, fatr_len[0])) {
                            System.arraycopy(result, index + 1, fatr_data, 0, fatr_len[0]);
                        } else {
                            res1 = -1;
                        }

                    }
                }
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "0302(Mini_psam_pwrup_mid) failed!");
                } else {

                    ok = true;
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Finds which PSAM slots answer and returns a bit mask: bit 0 for slot 1 and bit 1 for slot 2,
     * so the result ranges from 0 to 3.
     */
    public int Mini_psam_slotidx_get_mid() {
        byte slotidx;
        int psamidx = 0;
        byte[] atr_data = new byte[64];
        int[] atr_len = new int[1];
        atr_len[0] = 0;

        for (int i = 0; i < 4; i++) {
            // i runs 0 to 3, giving slots 1, 2, 1, 2, so each slot gets up to two power-up
            // attempts.
            slotidx = (byte) ((i % 2) + 1);

            // A slot already in the mask is skipped. For example, if slot 1 succeeded at i=0, the
            // retry at i=2 does not run.
            if ((psamidx & slotidx) == slotidx) {
                continue;//跳过已检测到的卡槽
            }
            // Each slot that powers up is powered down again at once; the probe leaves no card
            // powered, and the power-down result is not checked.
            if (Mini_psam_pwrup_mid(slotidx, (byte) 2, atr_data, atr_len) == 1) {
                Mini_psam_pwrdown_mid(slotidx);
                psamidx |= slotidx;
                if (psamidx == 0x03) {//两个卡槽都已检测到
                    break;//结束
                }
            }
        }
        DebugLog.verbose("", "PsamIdx=" + psamidx);
        return psamidx;
    }

    /**
     * Sends one firmware block with B0 02: pack number, sequence, block count and data length as
     * little-endian fields, then len bytes of fdlen. It returns 1 on a zero status and -1
     * otherwise.
     */
    public int Mini_send_update_blockdata_mid(byte pack_num, short block_seq, short block_num,
                                              byte[] fdlen, int len) {//b002
        byte[] tx_buf = new byte[4196];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[4196];
        // The first two bytes are reserved for the body length, which is filled in once all fields
        // are written.
        index += 2;

        body[index++] = pack_num;
        body[index++] = (byte) (block_seq >> 0);
        body[index++] = (byte) (block_seq >> 8);
        body[index++] = (byte) (block_num >> 0);
        body[index++] = (byte) (block_num >> 8);
        body[index++] = (byte) (len >> 0);
        body[index++] = (byte) (len >> 8);
        System.arraycopy(fdlen, 0, body, index, len);
        index += len;
        // The prefix counts the bytes after itself. For example, len 1024 gives index 2 + 7 + 1024
        // = 1033, so it holds 1031, sent as 0x07 then 0x04.
        body[0] = (byte) (((index - 2) >> 0) & 0xFF);
        body[1] = (byte) (((index - 2) >> 8) & 0xFF);


        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0xB0, (byte) 0x02, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send B002(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv B002(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse B001(Mini_send_update_fileInfo_mid) packet failed!");
            } else {
                index = 0;

                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "B001(Mini_send_update_fileInfo_mid) failed!");
                } else {
                    ok = true;
                }

            }
        }

        return ok ? 1 : -1;
    }

    public int Mini_send_update_cmd_mid(byte cmd) {//b003
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok;

        index = 0;
        body = new byte[1024];
        body[index++] = cmd;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0xB0, (byte) 0x03, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send B003(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv B003(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse B003(Mini_send_update_cmd_mid) packet failed!");
            } else {
                index = 0;
                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "B003(Mini_send_update_cmd_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Announces a firmware file with B0 01: a length-prefixed body holding file_len, the name with
     * its 16-bit length, a 32-bit size, a 16-bit block size, the low 16 bits of the total CRC and
     * two zero bytes. It returns 1 on a zero status and -1 otherwise.
     */
    public int Mini_send_update_fileInfo_mid(byte file_len, byte[] fd_name, int fd_size,
                                             short fd_blocksize, int fd_crctotal) {//0xB001
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok;

        index = 0;
        body = new byte[1024];
        // As in the block sender, two bytes are skipped now and back-filled with the body length
        // at the end.
        index += 2;
        body[index++] = file_len;
        body[index++] = (byte) (((fd_name.length) >> 0) & 0xFF);
        body[index++] = (byte) (((fd_name.length) >> 8) & 0xFF);
        System.arraycopy(fd_name, 0, body, index, fd_name.length);
        index += fd_name.length;
        body[index++] = (byte) (((fd_size) >> 0) & 0xFF);
        body[index++] = (byte) (((fd_size) >> 8) & 0xFF);
        body[index++] = (byte) (((fd_size) >> 16) & 0xFF);
        body[index++] = (byte) (((fd_size) >> 24) & 0xFF);

        body[index++] = (byte) (((fd_blocksize) >> 0) & 0xFF);
        body[index++] = (byte) (((fd_blocksize) >> 8) & 0xFF);

        // Only the low 16 bits of fd_crctotal are sent; the upper half is dropped.
        body[index++] = (byte) (((fd_crctotal) >> 0) & 0xFF);
        body[index++] = (byte) (((fd_crctotal) >> 8) & 0xFF);

        body[index++] = (byte) (((0) >> 0) & 0xFF);
        body[index++] = (byte) (((0) >> 8) & 0xFF);

        // Example: a 10-byte name gives index 2 + 1 + 2 + 10 + 4 + 2 + 2 + 2 = 25, so the prefix
        // holds 23.
        body[0] = (byte) (((index - 2) >> 0) & 0xFF);
        body[1] = (byte) (((index - 2) >> 8) & 0xFF);

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0xB0, (byte) 0x01, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send B001(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv B001(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse B001(Mini_send_update_fileInfo_mid) packet failed!");
            } else {

                index = 0;

                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "B001(Mini_send_update_fileInfo_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Sends 03 0A with a slot index and unpacks a result code into rc followed by two blocks, each
     * with a byte length, into img_a and img_b. It returns 1 only if both blocks fit their
     * buffers.
     */
    public int Mini_sim_blank_check_mid(byte slotidx, byte[] rc, byte[] img_a_len, byte[] img_a,
                                        byte[] img_b_len, byte[] img_b) {//030a
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];

        body[index++] = slotidx;
        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x0A, body, index, tx_buf);

        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 030A(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 030A(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 030A(Mini_sim_blank_check_mid) packet failed!");
            } else {
                index = 0;

                int r = (result[index + 0] != 0x00) ? -1 : 0;
                if (r != 0) {
                    ok = false;
                    DebugLog.debug("", "030A(Mini_sim_blank_check_mid) failed!");
                } else {
                    // rc and img_a_len are written before any bounds check, so they can hold reply
                    // values even when the method returns -1.
                    rc[0] = result[index + 1];
                    img_a_len[0] = result[index + 2];
                    ok = false;
                    // The extra bound makes sure the img_b length byte that follows img_a is
                    // inside result before it is read.
                    if (fitsCopy(result, index + 3, img_a, img_a_len[0])
                            && index + 3 + img_a_len[0] < result.length) {
                        System.arraycopy(result, index + 3, img_a, 0, img_a_len[0]);

                        // Block B's length byte sits right after block A. For example, with
                        // img_a_len 4 it is read from offset 7 and its data starts at offset 8.
                        img_b_len[0] = result[index + 3 + img_a_len[0]];
                        if (fitsCopy(result, index + 3 + img_a_len[0] + 1, img_b, img_b_len[0])) {
                            System.arraycopy(result, index + 3 + img_a_len[0] + 1, img_b, 0, img_b_len[0]);

                            ok = true;
                        }
                    }
                    if (!ok) {
                        DebugLog.debug("", "030A(Mini_sim_blank_check_mid) failed!");
                    }
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Sends 03 0F with an empty body; on status 0 it stores a byte length in iccid_len[0] and
     * copies that many bytes into fp. It returns 1 or -1.
     */
    public int Mini_sim_iccid_get_mid(byte[] iccid_len, byte[] fp) {//030f
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x0F, body, index, tx_buf);

        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 030F(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 030F(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 030F(Mini_sim_iccid_get_mid) packet failed!");
            } else {
                index = 0;

                int res = (result[index + 0] != 0x00) ? -1 : 0;
                if (res != 0) {
                    ok = false;
                    DebugLog.debug("", "030F(Mini_sim_iccid_get_mid) failed!");
                } else {
                    // The length is written before the bounds check, so a length that does not fit
                    // still reaches the caller even though the method returns -1.
                    iccid_len[0] = result[index + 1];
                    if (fitsCopy(result, index + 2, fp, iccid_len[0])) {
                        System.arraycopy(result, index + 2, fp, 0, iccid_len[0]);
                        ok = true;
                    } else {
                        ok = false;
                        DebugLog.debug("", "030F(Mini_sim_iccid_get_mid) failed!");
                    }
                }
            }
        }

        return ok ? 1 : -1;
    }

    /**
     * Sends 03 0B with two fields, each preceded by a one-byte length, and returns 1 on a zero
     * status and -1 otherwise.
     */
    public int Mini_sim_imsi_write_mid(byte[] imsi, byte[] imsi2) {//030b
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];

        // The length byte keeps only the low eight bits of the array length, and both fields
        // together must fit the 256-byte body.
        body[index++] = (byte) (imsi.length);
        System.arraycopy(imsi, 0, body, index, imsi.length);
        index += (imsi.length);

        body[index++] = (byte) (imsi2.length);
        System.arraycopy(imsi2, 0, body, index, imsi2.length);
        index += (imsi2.length);

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x0B, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 030B(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 030B(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 030B(Mini_sim_imsi_write_mid) packet failed!");
            } else {
                index = 0;
                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "030B(Mini_sim_imsi_write_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }
        return ok ? 1 : -1;
    }

    /**
     * Sends 03 0C with a single field preceded by a two-byte little-endian length, and returns 1
     * or -1.
     */
    public int Mini_sim_smsc_write_mid(byte[] imsi2) {//0x030c
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;
        boolean ok = false;

        index = 0;
        body = new byte[256];


        body[index++] = (byte) (((imsi2.length) >> 0) & 0xFF);
        body[index++] = (byte) (((imsi2.length) >> 8) & 0xFF);
        System.arraycopy(imsi2, 0, body, index, imsi2.length);
        index += (imsi2.length);

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x03, (byte) 0x0C, body, index, tx_buf);

        if (!send(tx_buf, 0, tx_len[0])) {
            ok = false;
            DebugLog.debug("", "send 030C(Mini_psam_id_get_mid) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                ok = false;
                DebugLog.debug("", "recv 030C(Mini_psam_id_get_mid) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                ok = false;
                DebugLog.debug("", "analyse 030C(Mini_sim_smsc_write_mid) packet failed!");
            } else {
                index = 0;
                res1 = (result[index + 0] != 0x00) ? -1 : 0;
                if (res1 != 0) {
                    ok = false;
                    DebugLog.debug("", "030C(Mini_sim_smsc_write_mid) failed!");
                } else {
                    ok = true;
                }
            }
        }
        return ok ? 1 : -1;
    }

    /**
     * Server data is handled on a new thread, so this callback returns at once to the caller that
     * raised it.
     */
    @Override
    public void OnRecServerData() {
        deal_socket_out();
    }

    /**
     * Link data goes through the same pattern as server data, with its own task type.
     */
    @Override
    public void OnRecUsbData() {
        deal_usb_out();
    }

    /**
     * Tears down every link that exists. Bluetooth is closed only when its device exists and is
     * connected, but the reference is always cleared, so the next registerBlueCard builds a fresh
     * client.
     */
    public void close() {
        DebugLog.debug("GetIdInfoUtil", "父类关闭");
        // All steps share one try block, so an IOException from any step skips the steps after it.
        try {
            if (serverClient != null) {
                serverClient.close();
            }
            if (bluetoothClient != null) {
                if (bluetoothClient.isDeviceExist() && bluetoothClient.isConnected()) {
                    bluetoothClient.closeDevice();
                }
                bluetoothClient = null;
            }
            if (usbHost != null) {
                // After readCard has run, an exchange frame built with the current sessionKey is
                // sent over USB before that link is closed.
                if (cardReader != null) {
                    byte[] tmp = new byte[4096];
                    int lenx = CommandBuilder.exchange(tmp, sessionKey);
                    usbHost.send(tmp, 0, lenx);
                }
                usbHost.close();
                usbHost = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the primary host and port set by setTheServer.
     */
    public boolean connect_server() {
        return serverClient.connect(serverHost, serverPort);
    }

    /**
     * Reads the telephony device id and stores it in the static deviceId; when the platform
     * returns null, a fixed fallback id is used instead.
     */
    public void getDeviceId() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm.getDeviceId();

        DebugLog.debug("GetIdInfoUtil", "imei:" + id);
        if (id == null) {
            id = "2015102615231234";
        }

        deviceId = id;
    }

    /**
     * The default message is stored, so later calls return the same text until readCard or err_tip
     * replaces it.
     */
    public String getErrMessage() {
        if (errMessage == null) {
            errMessage = "未知错误,请重新尝试";
        }
        return errMessage;
    }

    /**
     * Returns only the value stored by setErr_type; no method here changes it otherwise.
     */
    public int getErr_type() {
        return errType;
    }

    public Handler getHandler() {
        return handler;
    }

    public IdCardInfo getIdFromArray() {
        return idCardInfo;
    }

    public IdentityCardZ getIdentityCard() {
        return identityCard;
    }

    public byte[] getImage() {
        return image;
    }

    public short[] getImagelen() {
        return imageLength;
    }


    //取得设备信息
    public DeviceInfo get_deviceinfo() {//0002
        // Sends 00 02 with a one-byte body, then parses the returned block through
        // DeviceInfo.getDeviceInfo. The result is cached in device_info and returned; null is
        // returned on any failure.
        DeviceInfo retdev = null;
        byte[] tx_buf = new byte[1024];
        int[] tx_len = new int[1];
        byte[] rx_buf = new byte[1024];
        byte[] result = new byte[1024];
        int[] resultLen = new int[1];
        byte[] body = null;
        int index = 0;
        int res1 = 0;
        int res2 = 0;


        index = 0;
        body = new byte[256];
        body[index++] = 0x46;

        tx_len[0] = com.pelvobex.packet.PacketCodec.encodeSyncFrame((byte) 0x00, (byte) 0x02, body, index, tx_buf);
        if (!send(tx_buf, 0, tx_len[0])) {
            DebugLog.debug("", "send 0002(get_deviceinfo) packet failed!");
        } else {
            res2 = recv(rx_buf, 15000);
            if (res2 == 0) {
                //未接收到回复
                DebugLog.debug("", "recv 0002(get_deviceinfo) reply failed!");
            } else if (PacketCodec.parseFrame(rx_buf, res2, result, resultLen) != 0) {
                //解包失败
                DebugLog.debug("", "analyse 0002(get_deviceinfo) packet failed!");
            } else {
                index = 0;
                int[] out_len = new int[1];

                res1 = (result[index + 0] != 0x00) ? -1 : 0;

                if (res1 == 0) {
                    // The two bytes after the status give the length of the device-information
                    // block that follows.
                    out_len[0] = ByteUtil.bytesToInt(new byte[]{result[index + 1], result[index + 2]});

                    // 设备信息复制到发送缓冲区后解析
                    if (fitsCopy(result, index + 3, tx_buf, out_len[0])) {
                        // tx_buf is reused as scratch space once the request is sent; bytes beyond
                        // out_len still hold the earlier request frame.
                        System.arraycopy(result, index + 3, tx_buf, 0, out_len[0]);
                        res1 = 0;
                    } else {
                        res1 = -1;
                    }

                }

                if (res1 != 0) {
                    DebugLog.debug("", "0002(get_deviceinfo) failed!");
                } else {

                    // A null parse result leaves retdev null, but the device_info field is still
                    // overwritten with it.
                    this.device_info = DeviceInfo.getDeviceInfo(tx_buf);
                    if (device_info != null) {
                        retdev = this.device_info;
                    }
                }
            }
        }
        return retdev;
    }


    public void hear_beat_pact() {

    }

    /**
     * Runs one card read coordinated with the server, within a 15 s deadline from entry. Each
     * outer pass sends pre-occupy packets through the server and waits, then sends the card
     * command over the chosen link and waits for result to change. Failures go through err_tip.
     * The returned object is the fresh instance stored in identityCard, whether or not the read
     * succeeded.
     */
    public IdentityCardZ readCard() {
        identityCard = new IdentityCardZ();
        progress = 0;
        // Preset so a read that ends without a specific error still reports a failure text.
        errMessage = "读取失败";

        cancelled = false;

        // If the server connection fails, the method returns before any link traffic, with error
        // code -11.
        if (!connect_server()) {// 服务器连接
            err_tip(-11, true);
            return identityCard;
        }

        handle_progress(8);

        waitCount = 5;

        if (cardReader == null) {
            cardReader = new CommandBuilder();
        }

        // 下面代码主要为了超时

        long starttimes = SystemClock.uptimeMillis() + 15000;
        // Per-pre-occupy window, set 3 s after each send; card-command repeats stop once it has
        // passed.
        long firstcmdtime = 0;

        boolean firstflag = true;
        // Decremented before the test, so passes run with values 2, 1 and 0: at most three passes,
        // fewer if the deadline passes first.
        retryCount = 3; // 循环次数

        outer:
        while (true) {
            retryCount--;
            // Leaving the outer loop here is the only exit that is not a return; the deadline test
            // after the loop then decides whether error -7 is reported.
            if (starttimes < SystemClock.uptimeMillis() || retryCount < 0) {
                break;
            }
            step = 0;
            // Each pass may send up to four pre-occupy packets: sends happen while ii goes from 3
            // down to 0, and the next check with ii at -1 fails with -7.
            int ii = 3;

            for (; ; ) {
                byte sndbuf[] = new byte[1024];

                // The 15 s deadline covers the whole read, not a single pass, so a slow early pass
                // shortens the later ones.
                if (starttimes < SystemClock.uptimeMillis() || ii < 0) {
                    DebugLog.info("", "预占交互中,数据超时...");
                    err_tip(-7, true);
                    return identityCard;
                }

                if (step == 0) {// 第一条预占指令

                    // A 500 ms pause separates repeated pre-occupy sends; the first send of the
                    // read goes out at once.
                    if (firstflag == false) {
                        SystemClock.sleep(500);
                    } else {
                        firstflag = false;
                    }

                    ii--;
                    DebugLog.info("", "发起预占[" + ii + "]");

                    // The session key is reset before every pre-occupy packet, so each one is
                    // framed with the initial key.
                    sessionKey = "FFFF";

                    readState = 0x01;
                    step = 0;

                    byte[] point = new byte[]{8, 0, 1, 1, 0, 0, 0, 0};
                    // The 8-byte payload and the device id are framed with the current session
                    // key, and len is the framed size written into sndbuf.
                    int len = com.pelvobex.protocol.PacketCodec.encodePacket(point, 8, deviceId, sndbuf,
                            sessionKey, true);

                    firstcmdtime = SystemClock.uptimeMillis() + 3000;
                    // step is set before sending, so a reply that arrives at once is not overwritten.
                    step = 1;
                    serverClient.send(sndbuf, 0, len);
                    continue;
                }
                // While step stays 1, the loop only sleeps in 300 ms slices; the deadline and ii
                // checks above still apply on each turn.
                if (step == 1) {
                    SystemClock.sleep(300);
                    continue;
                }
                // Step 4 goes back to step 0 after a 300 ms pause, which sends another pre-occupy
                // packet and uses up one more of ii.
                if (step == 4) {
                    step = 0;
                    SystemClock.sleep(300);
                    continue;
                }

                // Step 3 skips straight to the next outer pass; any step other than 0, 1, 3 or 4
                // sends the card command.
                if (step != 3) {
                    step = 0;
                    handle_progress(15);

                    do {
                        byte[] cmdbuf = new byte[1024 * 4];
                        String key = sessionKey;

                        // build packet
                        new PacketBuilder();
                        // The request packet has type 5, command 1 and zero length, and its start
                        // and end markers are set before framing.
                        Packet reqPak = new Packet();
                        reqPak.setStartByte();
                        reqPak.setType((byte) 5);
                        reqPak.setCommand((byte) 1);
                        reqPak.setLength(0);
                        reqPak.setSequence(reqPak.serialize());
                        reqPak.setEndByte();

                        byte[] buf = new byte[4000];
                        // buildFrame writes the frame into buf using the current session key and
                        // returns its length, which is then copied into the 4 KB command buffer.
                        int abc = PacketBuilder.buildFrame(reqPak, buf, 1, key);
                        System.arraycopy(buf, 0, cmdbuf, 0, abc);

                        // result is cleared before sending, so the wait below ends only when it is
                        // changed afterwards.
                        result = 0;

                        // When the link object for the chosen mode is null, nothing is sent and
                        // the wait runs until result changes or the deadline passes.
                        if (connectionMode == 2) {
                            if (usbHost != null) {
                                usbHost.setmListener(SYDReaderHelper.this);
                                if (!usbHost.send(cmdbuf, 0, abc)) {
                                    usbHost.close();
                                    err_tip(-6, true);
                                    return identityCard;
                                }
                            }
                        } else if (connectionMode == 1) {
                            if (bluetoothClient != null) {
                                bluetoothClient.setmListener(SYDReaderHelper.this);
                                if (!bluetoothClient.send(cmdbuf, 0, abc)) {
                                    err_tip(-6, true);
                                    try {
                                        bluetoothClient.closeDevice();
                                    } catch (Exception e) {
                                        System.out.println("蓝牙socket null");
                                        e.printStackTrace();
                                    }

                                    return identityCard;

                                }
                            }
                        } else if (connectionMode == 3) {
                            if (uartCommunicator != null) {
                                // UART is opened before every card command and closed on each
                                // return path below, so it is not left open between reads.
                                if (!uartCommunicator.openDevice()) {
                                    DebugLog.info("", "透传打开失败...");
                                    err_tip(-13, true);
                                    return identityCard;
                                }

                                uartCommunicator.setmListener(SYDReaderHelper.this);
                                if (!uartCommunicator.send(cmdbuf, 0, abc)) {
                                    err_tip(-6, true);
                                    uartCommunicator.closeDevice();
                                    return identityCard;
                                }

                            }

                        }

                        // 等待接收线程设置结果
                        do {
                            // Polls result without sleeping until it leaves 0; the deadline check
                            // is the only way out if no one changes it.
                            if (starttimes < SystemClock.uptimeMillis()) {
                                DebugLog.info("", " she 数据超时...");

                                err_tip(-7, true);

                                if (connectionMode == 3) {
                                    uartCommunicator.closeDevice();
                                }

                                return identityCard;
                            }

                        } while (result == 0);

                        // Result 1 ends the read here and returns the card object.
                        if (result == 1) {

                            if (connectionMode == 3) {
                                uartCommunicator.closeDevice();
                            }

                            return identityCard;
                        }

                        // A cancel seen after a reply ends the read without setting an error, so
                        // errMessage keeps its preset text.
                        if (cancelled) {
                            return identityCard;
                        }

                        SystemClock.sleep(1000);

                        // Only result 10 repeats the card command, and only while the 3 s window
                        // from the last pre-occupy send is open; any other value leads to a new
                        // outer pass.
                        if (result != 10) {
                            break;
                        }
                        if (result == 9) {
                            return identityCard;
                        }

                    } while (firstcmdtime >= SystemClock.uptimeMillis());
                }
                // Reached after step 3 or after a card-command round; it starts the next outer
                // pass, which costs one retry and begins again with a pre-occupy send.
                continue outer;
            }
        }

        // Running out of passes before the deadline sets no error here, so only a timeout changes
        // the message to the -7 text.
        if (starttimes < SystemClock.uptimeMillis()) {
            DebugLog.info("", "总次数或者时间超时...");
            err_tip(-7, true);
        }

        return identityCard;
    }

    /**
     * Reads the whole card record directly from the reader with Mini_idcard_read, with no server
     * involved, and copies the parsed fields into a new IdentityCardZ. mStCode is set to 0x00 only
     * when both the read and the parse succeed.
     */
    public IdentityCardZ readCardAllInOne() {
        short allCardInfo_len[] = new short[2];
        byte all[] = new byte[2048];

        identityCard = new IdentityCardZ();

        int rt = Mini_idcard_read(allCardInfo_len, all);
        if (1 == rt) {
            // Only the buffer is passed to the parser; the length returned in allCardInfo_len[0]
            // is not used.
            IdCardInfo2 allCardInfo = IdCardInfo2.parseCardAlt(all);
            if (null != allCardInfo) {
                identityCard.address = allCardInfo.address;
                identityCard.authority = allCardInfo.issuer;
                identityCard.avatar = new byte[allCardInfo.photo.length];
                System.arraycopy(allCardInfo.photo, 0, identityCard.avatar, 0, allCardInfo.photo.length);
                // Birth and validity are reformatted with formatBirth and formatPeriod; other text
                // fields are copied unchanged.
                identityCard.birth = formatBirth(allCardInfo.birthDate);
                identityCard.cardNo = allCardInfo.idNumber;
                identityCard.ethnicity = allCardInfo.nation;
                identityCard.name = allCardInfo.name;
                identityCard.period = formatPeriod(allCardInfo.validPeriod);
                identityCard.sex = allCardInfo.gender;
                identityCard.mStCode = 0x00;
            }
        }

        return identityCard;
    }

    /**
     * 读取SIM卡的ICCID
     */
    public int readSimICCID(byte[] iccid_out) {
        // Reads the ICCID into iccid_out, then runs a blank check on slot 1 and returns its result
        // code. It returns -1 if either step fails; the ICCID length is not passed back to the
        // caller.
        byte[] rc = new byte[1];
        byte[] _imgaLen = new byte[1];
        byte[] _imga = new byte[48];
        byte[] _imgbLen = new byte[1];
        byte[] _imgb = new byte[48];

        byte iccid_len[] = new byte[1];

        int rt = Mini_sim_iccid_get_mid(iccid_len, iccid_out); //读取ICCID
        if (-1 == rt) {
            return -1;
        }

        // The blank check's image buffers are local and discarded; only rc reaches the caller.
        rt = Mini_sim_blank_check_mid((byte) 1, rc, _imgaLen, _imga, _imgbLen, _imgb);
        if (-1 == rt) {
            return -1;
        }
        // rc is a signed byte, so device codes of 0x80 and above come back as negative values.
        return rc[0];
    }

    /**
     * Dispatches to the receive call of the link chosen by connectionMode; any other mode returns
     * 0, which callers treat as no reply.
     */
    public int recv(byte[] buf, int timeout) {
        return connectionMode == 1 ? bluetoothClient.recvRfid(buf, 15000)
                : (connectionMode == 2 ? usbHost.recvServer(buf, 15000)
                : (connectionMode == 3 ? uartCommunicator.recvServer(
                buf, 15000) : 0));
    }

    /**
     * With no client, builds one bound to this helper, sets the device by address and connects.
     * With a disconnected client, tries reconnect first and builds a fresh client only if that
     * fails. With a connected client, it just clears the receive buffer so stale bytes do not mix
     * with the next reply.
     */
    public boolean registerBlueCard(String addres) {
        boolean mret = true;
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothClient(SYDReaderHelper.this);

            // A pairing result of -2 only records the message; the connect is still attempted and
            // its result is returned.
            if (-2 == bluetoothClient.setDevice(context, addres)) {
                errMessage = "配对失败";
            }

            mret = bluetoothClient.connectPhone();
        } else if (!bluetoothClient.isConnected()) {
            if (!bluetoothClient.reconnect()) {
                bluetoothClient = new BluetoothClient(SYDReaderHelper.this);
                if (-2 == bluetoothClient.setDevice(context, addres)) {
                    errMessage = "配对失败";
                }
                mret = bluetoothClient.connectPhone();
            }
        } else {
            bluetoothClient.rxbuf_clear();
        }

        return mret;
    }

    /**
     * Writes a frame on the link chosen by connectionMode and returns false for an unknown mode.
     * The write always starts at index 0 of buf.
     */
    public boolean send(byte[] buf, int offset, int len) {
        boolean b = false;
        if (connectionMode == 1) {
            // Detaches this helper as the link's listener before writing, so a synchronous recv
            // can read the reply; readCard attaches it again for its asynchronous flow.
            bluetoothClient.setmListener(null);
            b = bluetoothClient.send(buf, 0, len);
        } else if (connectionMode == 2) {
            usbHost.setmListener(null);
            b = usbHost.send(buf, 0, len);
        } else if (connectionMode == 3) {
            uartCommunicator.setmListener(null);
            b = uartCommunicator.send(buf, 0, len);
        }

        return b;
    }

    /**
     * Does nothing until setTheServer has created the client.
     */
    public void send_server(byte[] buf, int offset, int len) {
        if (serverClient != null)
            serverClient.send(buf, offset, len);
    }

    public void setBluetooth(BluetoothClient blue) {
        this.bluetoothClient = blue;
    }

    public void setBmpPath(String bmpPath) {
        this.bmpPath = bmpPath;
    }

    public void setErr_type(int err_type) {
        this.errType = err_type;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setIdFromArray(IdCardInfo idFromArray) {
        this.idCardInfo = idFromArray;
    }

    public void setIdentityCard(IdentityCardZ identityCard) {
        this.identityCard = identityCard;
    }

    /**
     * Creates a new server client each time and gives it the current handler, so a later
     * setHandler does not reach a client that already exists.
     */
    public void setTheServer(String serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;

        this.serverClient = new SocketClient(this);
        this.serverClient.setHandler(this.handler);
    }

    /**
     * Stores the backup address, then configures the primary one as the two-argument form does.
     */
    public void setTheServer(String serverHost, int serverPort,
                             String serverHost2, int serverPort2) {
        this.backupHost = serverHost2;
        this.backupPort = serverPort2;
        this.setTheServer(serverHost, serverPort);
    }

    public void setUartCominicat(UartCominicat uartCominicat) {
        this.uartCommunicator = uartCominicat;
    }

    /**
     * Takes 1 for Bluetooth, 2 for USB or 3 for UART, matching the dispatch in send, recv and
     * readCard.
     */
    public void setmGetIdInfoMethod(int mGetIdInfoMethod) {
        this.connectionMode = mGetIdInfoMethod;
    }

    /**
     * A non-null host gets this helper as its listener, so USB data is delivered to OnRecUsbData.
     */
    public void setmUsbHost(UsbHost usb) {
        this.usbHost = usb;
        if (this.usbHost != null) {
            this.usbHost.setmListener(this);
        }
    }

    public boolean writeSimCard(String imsi, String smsNo) {
        // Both IMSI fields are built from imsi's bytes, and smsNo is sent by the SMSC write. The
        // write stops at the first step that fails.
        int rt = Mini_sim_imsi_write_mid(imsi.getBytes(),
                imsi.getBytes());

        // String.getBytes uses the platform default charset, so the bytes sent depend on it for
        // non-ASCII text.
        if (-1 == rt) {
            return false;
        }
        // The SMSC write runs only if the IMSI write returned 1.
        rt = Mini_sim_smsc_write_mid(smsNo.getBytes());
        if (-1 == rt) {
            return false;
        }

        return true;
    }


}
