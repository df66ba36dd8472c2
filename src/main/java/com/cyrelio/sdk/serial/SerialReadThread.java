/*
 * Runs the serial link's read loop and writes commands; the constructor installs a new
 * DataTransfer on the client, so partial data buffered before this thread existed is dropped and
 * frames start clean.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * 串口收发线程：send() 写命令帧；run() 读取读卡器的应答帧（帧头 + 2 字节长度 + 数据），
 * B 帧交给 handleData，类型 0x40 的帧交给 handleDataWithDM，其余交给 handleDataWithCA 并放开等待的调用者。
 */
class SerialReadThread extends Thread {
    final SerialReadClient client;
    private final int headLength;

    SerialReadThread(SerialReadClient client) {
        super("serial_read");
        this.client = client;
        // 帧头为 A_pre 加 1 字节帧类型
        this.headLength = client.A_pre.length + 1;
        client.dataTransfer = new DataTransfer(headLength);
    }

    void send(byte[] data) {
        try {
            client.outputStream.write(data);
            client.outputStream.flush();
        } catch (IOException e) {
            LogUtils.e("serial send " + e.getMessage());
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!isInterrupted()) {
                // read blocks until bytes arrive; -1 at end of stream ends the loop and the
                // thread.
                int len = client.inputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                for (byte[] frame : client.dataTransfer.append(buffer, len)) {
                    // Each frame splits into header (A_pre plus the type byte) and body, skipping
                    // the two length bytes between them.
                    byte[] head = Arrays.copyOf(frame, headLength);
                    byte[] body = Arrays.copyOfRange(frame, headLength + 2, frame.length);
                    if (Arrays.equals(head, client.B)) {
                        // B frames get the header plus the length bytes as their first argument,
                        // and this path does not call cancelLatch.
                        client.handleData(Arrays.copyOf(frame, headLength + 2), body);
                    } else {
                        if (head[headLength - 1] == 64) {
                            client.handleDataWithDM(body, body.length);
                        } else {
                            client.handleDataWithCA(body, body.length);
                        }
                        // Calling cancelLatch after the handler returns means a waiting caller
                        // wakes only once the frame has been handled.
                        client.cancelLatch();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from the stream ends the thread with only a warning log.
            LogUtils.w("serial read end " + e.getMessage());
        }
    }
}
