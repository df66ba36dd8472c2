/*
 * Stand-in for the serial ID-card reader (hardware) behind android.serialport.SerialPort: reads the
 * command frames the SDK writes to the port (header, 2 length bytes, command data + check byte) and
 * answers each from the replies it is given, keyed by the command's first two bytes. A reply echoes
 * the command's header and those two bytes, then the given status byte and payload and a check
 * byte. A command with no reply given gets no answer. Every command body received is kept.
 */
package com.cyrelio.sdk.serial;

import android.serialport.SerialPort;

import com.cyrelio.sdk.DataTransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialReaderDevice extends Thread {
    private final String path;
    private final int headLength;
    private final Map<Integer, byte[]> replies = new ConcurrentHashMap<>();
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** Serves the port that the SDK opens on path; headLength is the frame header's length. */
    public SerialReaderDevice(String path, int headLength) {
        this.path = path;
        this.headLength = headLength;
        setDaemon(true);
    }

    public SerialReaderDevice answer(int cmd0, int cmd1, int status, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cmd0);
        body.write(cmd1);
        body.write(status);
        body.write(payload, 0, payload.length);
        byte check = 0;
        for (byte b : body.toByteArray()) {
            check ^= b;
        }
        body.write(check);
        replies.put(key(cmd0, cmd1), body.toByteArray());
        return this;
    }

    private static int key(int cmd0, int cmd1) {
        return (cmd0 & 0xFF) << 8 | (cmd1 & 0xFF);
    }

    @Override
    public void run() {
        try {
            SerialPort port;
            while ((port = SerialPort.opened(path)) == null) {
                Thread.sleep(2);
            }
            InputStream in = port.getDeviceInputStream();
            OutputStream out = port.getDeviceOutputStream();
            DataTransfer transfer = new DataTransfer(headLength);
            byte[] buffer = new byte[4096];
            int len;
            while (!isInterrupted() && (len = in.read(buffer)) >= 0) {
                for (byte[] frame : transfer.append(buffer, len)) {
                    byte[] body = Arrays.copyOfRange(frame, headLength + 2, frame.length);
                    received.add(body);
                    byte[] reply = body.length < 2 ? null : replies.get(key(body[0], body[1]));
                    if (reply != null) {
                        Thread.sleep(5);
                        out.write(frame, 0, headLength);
                        out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // port closed or device stopped
        }
    }
}
