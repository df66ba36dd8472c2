/*
 * Decode failure kinds, each holding a fixed integer code from 1 to 4.
 */
package com.renletro.swipe2;

public enum DecodeError {
    DECODE_SWIPE_FAIL(1),
    DECODE_CRC_ERROR(2),
    DECODE_COMM_ERROR(3),
    DECODE_UNKNOWN_ERROR(4);
    private int code;

    private DecodeError(int i) {
        this.code = i;
    }
}
