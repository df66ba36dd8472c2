/*
 * Reassembles length-prefixed frames from read chunks of any size: append buffers bytes in
 * pending, cuts out every complete frame and keeps the tail for the next call.
 */
package com.cyrelio.sdk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 把读卡器链路上读到的字节拼成完整的帧：帧头（headLength 字节）+ 2 字节长度（高位在前）+ 数据。
 */
public class DataTransfer {
    private final int headLength;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public DataTransfer(int headLength) {
        this.headLength = headLength;
    }

    /**
     * 追加读到的数据，返回由此拼完整的帧；不完整的部分留待下次。
     */
    public synchronized List<byte[]> append(byte[] data, int len) {
        pending.write(data, 0, len);
        byte[] buf = pending.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        int pos = 0;
        // The length can only be read once the header and both length bytes are present; e.g.
        // headLength 3 and length bytes 00 05 give a 10-byte frame.
        while (buf.length - pos >= headLength + 2) {
            int bodyLength = ((buf[pos + headLength] & 0xFF) << 8) | (buf[pos + headLength + 1] & 0xFF);
            int frameLength = headLength + 2 + bodyLength;
            if (buf.length - pos < frameLength) {
                break;
            }
            frames.add(Arrays.copyOfRange(buf, pos, pos + frameLength));
            pos += frameLength;
        }
        // Bytes from pos on, possibly a partial header, are written back so the next append
        // continues the same frame.
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return frames;
    }
}
