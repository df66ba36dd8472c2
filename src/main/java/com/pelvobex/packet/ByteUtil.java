/*
 * Combines two bytes into an int; {0x34, 0x12} yields 0x1234, and bytes after index 1 are ignored.
 */
package com.pelvobex.packet;

// 字节工具类
public final class ByteUtil {
    // 将前两个字节按小端序转换为 int
    public static int bytesToInt(byte[] bs) {
        int value = 0;
        for (int index = 1; index >= 0; index--) {
            value = value << 8 | bs[index] & 0xFF;
        }
        return value;
    }
}
