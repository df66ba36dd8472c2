/*
 * Computes a 16-bit CRC four bits at a time from a 16-entry table; PacketCodec uses it to sign and
 * verify frames.
 */
package com.pelvobex.packet;

// CRC16校验码计算类
public final class Crc16 {
    private static char[] table = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7,
            0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF
    };

    // 计算CRC16校验码
    public static char crc16(byte[] dataBuf, int start, int len) {
        char crc = 0;
        char index;
        for (int i = start; i < start + len; i++) {
            // Each byte feeds its high nibble and then its low nibble, and each step shifts the
            // register left by four.
            index = (char) (((crc >> 12) ^ (dataBuf[i] >> 4)) & 0x0f);
            crc = (char) (((crc << 4) ^ table[index]) & 0xffff);
            index = (char) (((crc >> 12) ^ (dataBuf[i]) & 0x0f) & 0x0f);
            crc = (char) (((crc << 4) ^ table[index]) & 0xffff);
        }
        return crc;
    }
}
