/*
 * Wraps and unwraps reader frames. buildFrame writes eight 85 bytes, then 4, a little-endian
 * length of inLen+5, the bytes 0, 13 and 1, the payload, a little-endian CRC and a closing 6.
 * parseFrame expects a frame that starts at the 4, with no leading 85 bytes. It checks the marker,
 * the end byte, the length and the CRC, then copies out the payload.
 */
package com.pelvobex.SYDReader;

public final class PacketCodec {
    private static byte reserved = (byte) 0;

    public static int buildFrame(byte[] in, int inLen, byte[] out) {
        int outIdx = 0;

        for (int z = 0; z < 8; z++) {
            out[outIdx] = (byte) 85;
            outIdx++;
        }

        out[outIdx] = (byte) 4;
        outIdx++;

        int packetLength = inLen + 5;
        out[outIdx] = (byte) (packetLength >> 0);
        outIdx++;
        out[outIdx] = (byte) (packetLength >> 8);
        outIdx++;

        out[outIdx] = (byte) 0;
        outIdx++;

        out[outIdx] = (byte) 13;
        outIdx++;

        out[outIdx] = (byte) 1;
        outIdx++;

        if (inLen != 0) {
            System.arraycopy(in, 0, out, outIdx, inLen);
            outIdx += inLen;
        }

        // The CRC starts at index 9 (the length field) and covers packetLength bytes. For inLen
        // 10, packetLength is 15: bytes 9..23 are checked, the CRC goes at 24..25, the 6 at 26,
        // and 27 is returned.
        char checksum = SeededCrc.calcCrc(out, 9, 0, outIdx - 9);
        out[outIdx] = (byte) (checksum & 255);
        outIdx++;
        out[outIdx] = (byte) ((checksum >> 8) & 255);
        outIdx++;

        out[outIdx] = (byte) 6;
        return outIdx + 1;
    }

    /**
     * Returns 0 with the payload in out and its length in outLenRef[0], or -2, -3, -4 or -5 for a
     * bad start, end, length or CRC. inLen must be at least 1, since in[inLen-1] is read before
     * any length check.
     */
    public static int parseFrame(byte[] in, int inLen, byte[] out, int[] outLenRef) {
        if (in[0] != 4) {
            DebugLog.debug("", "packet header illegal!");
            return -2;
        }

        if (in[inLen - 1] != 6) {
            DebugLog.debug("", "packet ender illegal!");
            return -3;
        }

        int dataLength = (in[1] & 255) | ((in[2] & 255) << 8);
        // Total length is 1 start byte + dataLength + 2 CRC bytes + 1 end byte. For a 10-byte
        // payload, dataLength is 15 and inLen must be 19.
        if (inLen != dataLength + 4) {
            DebugLog.debug("", "packet length illegal!");
            return -4;
        }

        char checksum = SeededCrc.calcCrc(in, 1, 0, dataLength);
        if (in[inLen - 3] != ((byte) (checksum & 255)) || in[inLen - 2] != ((byte) ((checksum >> 8) & 255))) {
            DebugLog.debug("", "packet crc illegal!");
            return -5;
        }

        // The payload starts after the 4, the two length bytes and the three fixed bytes, at index
        // 6. It is dataLength-5 bytes long.
        System.arraycopy(in, 6, out, 0, dataLength - 5);
        outLenRef[0] = dataLength - 5;
        return 0;
    }
}
