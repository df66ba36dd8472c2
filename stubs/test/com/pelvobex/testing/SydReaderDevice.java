package com.pelvobex.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the SYD ID-card/SIM reader (Bluetooth, USB or UART), answering the reader
 * frames from the card data it is given. Frames both ways: 55 x8, 04, length LE, 00, flag, cmd,
 * data, CRC-16 (0x1021, init 0) LE over length..data, 06. Flag/cmd 0D/01 carries a 7E packet for
 * the card module (type 5 cmd 1: find card; type 2: command from the decoding server; type 5
 * cmd 3: close); the others are the local commands (handshake, device info, DN, card read, PSAM
 * and SIM). Attach it to a pair of streams with {@link #attach}, or call {@link #answer} directly.
 */
public class SydReaderDevice {
    public final byte[] text;
    public final byte[] wlt;
    public byte[] uid = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    public String deviceId = "SYD2016000123";
    public String dn = "0123456789ABCDEF";
    public String iccid = "89860112345678901234";
    public int psamSlots = 1;
    public String imsi, smsc;
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean closed;

    public SydReaderDevice(byte[] text, byte[] wlt) {
        this.text = text;
        this.wlt = wlt;
    }

    /** The 256-byte UTF-16LE text block of an ID card, each field padded with spaces. */
    public static byte[] cardText(String name, String sex, String nation, String birth, String address,
                                  String id, String issuer, String start, String end) {
        String[] f = {name, sex, nation, birth, address, id, issuer, start, end, ""};
        int[] w = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            StringBuilder v = new StringBuilder(f[i]);
            while (v.length() < w[i]) v.append(' ');
            sb.append(v, 0, w[i]);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    public static int crc(byte[] b, int off, int len) {
        int c = 0;
        for (int i = off; i < off + len; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
            c &= 0xFFFF;
        }
        return c;
    }

    /** 7E, type, cmd, length LE, payload, CRC LE over type..payload, 7F. */
    public static byte[] packet(int type, int cmd, byte[] payload) {
        byte[] p = new byte[payload.length + 8];
        p[0] = 0x7E;
        p[1] = (byte) type;
        p[2] = (byte) cmd;
        p[3] = (byte) payload.length;
        p[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, p, 5, payload.length);
        int c = crc(p, 1, payload.length + 4);
        p[p.length - 3] = (byte) c;
        p[p.length - 2] = (byte) (c >> 8);
        p[p.length - 1] = 0x7F;
        return p;
    }

    /** A reader frame (with the 55 preamble) carrying flag, cmd and data. */
    public static byte[] frame(int flag, int cmd, byte[] data) {
        int len = data.length + 5;
        byte[] f = new byte[len + 12];
        Arrays.fill(f, 0, 8, (byte) 0x55);
        f[8] = 4;
        f[9] = (byte) len;
        f[10] = (byte) (len >> 8);
        f[12] = (byte) flag;
        f[13] = (byte) cmd;
        System.arraycopy(data, 0, f, 14, data.length);
        int c = crc(f, 9, len);
        f[f.length - 3] = (byte) c;
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = 6;
        return f;
    }

    /** Feeds bytes from the host; returns the reply frames for every complete frame seen. */
    public synchronized byte[] answer(byte[] in, int n) {
        pending.write(in, 0, n);
        byte[] b = pending.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (true) {
            while (i < b.length && b[i] != 4) i++;
            if (i + 3 > b.length) break;
            int len = (b[i + 1] & 0xFF) | (b[i + 2] & 0xFF) << 8;
            if (i + len + 4 > b.length) break;
            if (b[i + len + 3] == 6 && crc(b, i + 1, len) == ((b[i + len + 1] & 0xFF) | (b[i + len + 2] & 0xFF) << 8)) {
                byte[] reply = command(b[i + 4] & 0xFF, b[i + 5] & 0xFF, Arrays.copyOfRange(b, i + 6, i + len + 1));
                if (reply != null) out.write(reply, 0, reply.length);
                i += len + 4;
            } else {
                i++;
            }
        }
        pending.reset();
        pending.write(b, i, b.length - i);
        return out.toByteArray();
    }

    private byte[] command(int flag, int cmd, byte[] d) {
        commands.add(String.format("%02X%02X", flag, cmd));
        try {
            switch (flag << 8 | cmd) {
                case 0x0D01: return module(d);
                case 0x0001: return frame(flag, cmd, new byte[]{0});
                case 0x0002: {
                    byte[] info = new byte[118];
                    put(info, 0, deviceId, 16);
                    info[16] = 7;
                    info[17] = 1;
                    put(info, 18, "SYD-BT200", 20);
                    put(info, 38, "V1.0.3", 40);
                    put(info, 78, "H2.1", 40);
                    return frame(flag, cmd, cat(new byte[]{0, 118, 0}, info));
                }
                case 0x0D04: return frame(flag, cmd, cat(new byte[]{0, (byte) dn.length(), 0}, dn.getBytes()));
                case 0x0A04: {
                    byte[] head = new byte[14];
                    head[11] = 1;
                    head[13] = 4;
                    return frame(flag, cmd, cat(new byte[]{0}, cat(head, cat(text, wlt))));
                }
                case 0x0302: return frame(flag, cmd, (psamSlots & d[0]) != 0 ? new byte[]{0, 0x3B, 0x6D, 0, 0} : new byte[]{1});
                case 0x0303: return frame(flag, cmd, new byte[]{0});
                case 0x0307: {
                    byte[] r = new byte[28];
                    r[1] = 25;
                    put(r, 3, "PSAM" + (d[0] & 0xFF) + deviceId, 17);
                    Arrays.fill(r, 20, 28, (byte) 1);
                    return frame(flag, cmd, r);
                }
                case 0x0306: {
                    int n = (d[12] & 0xFF) | (d[13] & 0xFF) << 8;
                    Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(d, 3, 11), "DES"));
                    byte[] enc = c.doFinal(d, 14, n);
                    return frame(flag, cmd, cat(new byte[]{0, (byte) enc.length, (byte) (enc.length >> 8)}, enc));
                }
                case 0x030F: return frame(flag, cmd, cat(new byte[]{0, (byte) iccid.length()}, iccid.getBytes()));
                case 0x030A: {
                    byte blank = (byte) (imsi == null ? 1 : 0);
                    return frame(flag, cmd, new byte[]{0, blank, 2, 0x0A, 0x0B, 2, 0x0C, 0x0D});
                }
                case 0x030B: imsi = new String(d, 1, d[0]); return frame(flag, cmd, new byte[]{0});
                case 0x030C: smsc = new String(d, 2, d[0]); return frame(flag, cmd, new byte[]{0});
                default: return frame(flag, cmd, new byte[]{1});
            }
        } catch (Exception e) {
            return frame(flag, cmd, new byte[]{1});
        }
    }

    /** The card module: 7E packets in, 7E packets out, inside 0D/01 frames. */
    private byte[] module(byte[] p) {
        int type = p[1], cmd = p[2];
        commands.add(String.format("%02X%02X", type, cmd));
        if (type == 5 && cmd == 1) return frame(0x0D, 1, packet(6, 1, cat(new byte[]{0}, uid)));
        if (type == 5 && cmd == 3) return frame(0x0D, 1, packet(6, 3, new byte[]{0}));
        if (type == 2) return frame(0x0D, 1, packet(1, cmd, cat(text, wlt)));
        return null;
    }

    /** Runs the device on a link: bytes from the host are read from fromHost, replies go to toHost. */
    public void attach(InputStream fromHost, OutputStream toHost) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!closed) {
                try {
                    int n = fromHost.read(buf);
                    if (n < 0) break;
                    byte[] r = answer(buf, n);
                    if (r.length > 0) {
                        toHost.write(r);
                        toHost.flush();
                    }
                } catch (IOException e) {
                    // a writer thread of the pipe has ended; keep serving until closed
                }
            }
        }, "syd-device");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        closed = true;
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void put(byte[] dst, int off, String s, int max) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, dst, off, Math.min(max, b.length));
    }
}
