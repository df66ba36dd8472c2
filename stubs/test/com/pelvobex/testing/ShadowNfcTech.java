package com.pelvobex.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Arrays;

/**
 * Robolectric shadow of android.nfc.tech.BasicTagTechnology (the base of NfcB): connect, close and
 * transceive go to a plain ID-card stand-in instead of the NFC service. The card holds the files
 * of a second-generation ID card: 0x11 (214 bytes), 0x12 (256-byte text), 0x13 (1024-byte photo)
 * and an empty 0x21; it answers select (00 A4 00 00 02 60 xx) with 90 00 and read binary
 * (80 B0 offset length) with the data, one padding byte and 90 00; the session commands get a
 * fixed-length answer of running bytes. Set {@link #card} before reading.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowNfcTech {
    public static volatile byte[][] card;
    private boolean connected;
    private int file = -1;

    /** Files 0x11, 0x12, 0x13 and 0x21 of a card with the given text and photo. */
    public static byte[][] idCard(byte[] text, byte[] photo) {
        byte[] f11 = new byte[214];
        for (int i = 0; i < f11.length; i++) f11[i] = (byte) (i + 1);
        return new byte[][]{f11, text, photo, new byte[1024]};
    }

    @Implementation
    protected void connect() throws IOException {
        if (card == null) throw new IOException("no card");
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] apdu, boolean raw) throws IOException {
        // Unlike Android, which throws IllegalStateException when transceive comes before connect,
        // this stub throws IOException. It also ignores the raw flag.
        if (!connected) throw new IOException("not connected");
        if (apdu.length == 7 && apdu[1] == (byte) 0xA4) {
            int[] ids = {0x11, 0x12, 0x13, 0x21};
            file = -1;
            for (int i = 0; i < ids.length; i++) if (ids[i] == (apdu[6] & 0xFF)) file = i;
            return new byte[]{(byte) 0x90, 0};
        }
        if (apdu.length == 5 && apdu[1] == (byte) 0xB0 && file >= 0) {
            byte[] f = card[file];
            int off = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, n = apdu[4] & 0xFF;
            byte[] r = Arrays.copyOf(Arrays.copyOfRange(f, Math.min(off, f.length), Math.min(off + n, f.length)), Math.min(n, Math.max(0, f.length - off)) + 3);
            r[r.length - 2] = (byte) 0x90;
            return r;
        }
        byte[] r = new byte[34];
        for (int i = 0; i < 32; i++) r[i] = (byte) (apdu[0] + i);
        r[32] = (byte) 0x90;
        return r;
    }
}
