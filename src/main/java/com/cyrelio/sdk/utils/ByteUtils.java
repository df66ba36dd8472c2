/*
 * Formats bytes as uppercase two-digit hex for logs, and converts strings to bytes with a charset
 * fallback.
 */
package com.cyrelio.sdk.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节数组与十六进制文本的转换
 */
public class ByteUtils {
    /** 以空格分隔的十六进制文本，如 "AA 96 69" */
    public static String formatData(byte[] data) {
        return data == null ? "null" : formatData(data, data.length);
    }

    /** 只格式化前 max 个字节 */
    public static String formatData(byte[] data, int max) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // Stops at whichever of data.length and max comes first; a max of 0 or less gives an empty
        // string.
        for (int i = 0; i < data.length && i < max; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /** 连续的十六进制文本，如 "AA9669" */
    public static String byteToHexString(byte[] data) {
        // Null input yields the literal text "null" here as well, since only the spaces are
        // removed.
        return formatData(data).replace(" ", "");
    }

    public static byte[] getBytes(String value, String charsetName) {
        try {
            return value.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            return value.getBytes();
        }
    }
}
