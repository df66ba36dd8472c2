package com.guoguang.jni;

/**
 * Stand-in for the closed native WLT photo decoder (libwlt2bmp, JniCall.Huaxu_Wlt2Bmp).
 * The real library decrypts the 1024-byte WLT photo of an ID card into a 102x126 24-bit image;
 * this stand-in only lets the callers run: it spreads the WLT bytes over the image as grey
 * levels and reports success (1), or 0 when the arrays are too small.
 */
public class JniCall {
    public static int Huaxu_Wlt2Bmp(byte[] wlt, byte[] bmp, int key) {
        if (wlt == null || bmp == null || wlt.length < 1024 || bmp.length < 102 * 126 * 3) {
            return 0;
        }
        for (int i = 0; i < 102 * 126; i++) {
            byte v = wlt[i % 1024];
            bmp[3 * i] = v;
            bmp[3 * i + 1] = v;
            bmp[3 * i + 2] = v;
        }
        return 1;
    }
}
