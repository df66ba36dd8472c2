package com.pelvobex.testing;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Small working replacement for the SYD ID-card decoding server, on 127.0.0.1. Frames:
 * 7E, length LE, device id (8), 01, session token (2), address, name, TLVs (length LE counting
 * itself and the tag, tag LE, value), 7F. Reservation (TLV 0101, command byte 1) opens a session;
 * reader data (TLV 0102 carrying a 7E packet) is answered: the found card (type 3) gets a read
 * command (type 2 cmd 5); the card data that comes back (type 1 cmd 5 from a reader: 256 text
 * bytes and the 1024-byte photo; type 1 cmd 7 from NFC: masked records 11/12/13) is decoded into
 * the result, a type-4 packet in TLV 0101 (status 0, UTF-16LE fields and the photo). Every reply
 * carries TLV 0201 with the 4-byte result code.
 */
public class DecodeServer implements Closeable {
    private final ServerSocket server;
    private final Random random = new Random();
    public volatile int frames;

    public DecodeServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "decode-session");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "decode-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket s) {
        byte[] session = null;
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                while (in.readUnsignedByte() != 0x7E) { }
                byte[] head = new byte[15];
                in.readFully(head);
                byte[] token = Arrays.copyOfRange(head, 11, 13);
                Map<String, byte[]> tlv = new LinkedHashMap<>();
                int b;
                while ((b = in.readUnsignedByte()) != 0x7F) {
                    int len = b | in.readUnsignedByte() << 8;
                    byte[] tag = new byte[2];
                    in.readFully(tag);
                    byte[] v = new byte[len - 4];
                    in.readFully(v);
                    tlv.put(String.format("%02x%02x", tag[1], tag[0]), v);
                }
                frames++;
                byte[] req = tlv.get("0101");
                if (req != null && req.length == 8 && req[2] == 1) {
                    session = new byte[]{(byte) (1 + random.nextInt(250)), (byte) random.nextInt(256)};
                    out.write(reply(session, 1, null));
                    continue;
                }
                byte[] p = tlv.get("0102");
                if (p == null || p.length < 8) continue;
                if (session == null || !Arrays.equals(token, session)) {
                    out.write(reply(token, 2, null, 1));
                    continue;
                }
                int type = p[1], cmd = p[2];
                byte[] data = Arrays.copyOfRange(p, 5, p.length - 3);
                if (type == 3) {
                    // found card: ask the card to select the ID file (APDU masked with its length)
                    byte[] apdu = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11};
                    for (int i = 0; i < apdu.length; i++) apdu[i] ^= apdu.length;
                    out.write(reply(session, 2, SydReaderDevice.packet(2, 5, apdu)));
                } else if (type == 1 && cmd == 5 && data.length == 1280) {
                    out.write(reply(session, 2, result(Arrays.copyOfRange(data, 0, 256), Arrays.copyOfRange(data, 256, 1280))));
                } else if (type == 1 && cmd == 7) {
                    for (int i = 0; i < data.length; i++) data[i] ^= data.length;
                    int o = 0;
                    byte[][] rec = new byte[3][];
                    for (int r = 0; r < 3; r++) {
                        int n = (data[o] & 0xFF) | (data[o + 1] & 0xFF) << 8;
                        rec[r] = Arrays.copyOfRange(data, o + 2, o + 2 + n);
                        o += 2 + n;
                    }
                    out.write(reply(session, 2, result(rec[1], rec[2])));
                }
            }
        } catch (EOFException e) {
            // client closed the link
        } catch (IOException e) {
            // link lost
        }
    }

    private static byte[] result(byte[] text, byte[] photo) {
        byte[] payload = new byte[5 + 256 + 1024];
        System.arraycopy(text, 0, payload, 5, 256);
        System.arraycopy(photo, 0, payload, 261, 1024);
        return SydReaderDevice.packet(4, 1, payload);
    }

    private static byte[] reply(byte[] token, int address, byte[] packet) {
        return reply(token, address, packet, 0);
    }

    private static byte[] reply(byte[] token, int address, byte[] packet, int code) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x7E);
        b.write(0);
        b.write(0);
        b.write(new byte[8], 0, 8);
        b.write(1);
        b.write(token, 0, 2);
        b.write(address);
        b.write(1);
        tlv(b, 0x0201, new byte[]{(byte) code, 0, 0, 0});
        if (packet != null) tlv(b, 0x0101, packet);
        b.write(0x7F);
        byte[] f = b.toByteArray();
        f[1] = (byte) (f.length - 2);
        f[2] = (byte) ((f.length - 2) >> 8);
        return f;
    }

    private static void tlv(ByteArrayOutputStream b, int tag, byte[] v) {
        int len = v.length + 4;
        b.write(len);
        b.write(len >> 8);
        b.write(tag);
        b.write(tag >> 8);
        b.write(v, 0, v.length);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
