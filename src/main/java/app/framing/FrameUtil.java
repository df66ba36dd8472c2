/*
 * Wraps byte arrays between head byte 126 and tail byte 127. frame replaces the input's first and
 * last bytes, while frameWithLength keeps every byte and reports the framed size through an array
 * argument.
 */
package app.framing;

import java.util.ArrayList;
import java.util.List;

public final class FrameUtil {
    static {
        // Runs once at class initialization, and a missing library makes loading the class fail
        // with UnsatisfiedLinkError.
        System.loadLibrary("syd_comm");
    }

    public static byte[] frame(byte[] data) {
        int dl = data.length;
        List bl = new ArrayList(100);
        bl.add(Byte.valueOf(FrameUtil.FRAME_HEAD));
        // Copies only indices 1 to dl-2, so a 5-byte input keeps 3 bytes and yields 5, and inputs
        // under 3 bytes yield just head and tail.
        for(int i = 1; i < dl - 1; i++) {
            if(i == dl - 2) {
                byte b = data[i];
                bl.add(Byte.valueOf(b));
                break;
            }
            bl.add(Byte.valueOf(data[i]));
        }

        bl.add(Byte.valueOf(FrameUtil.FRAME_TAIL));
        int s = bl.size();
        byte[] fs = new byte[s];

        for(int i = 0; i < s; i++) {
            fs[i] = ((Byte) bl.get(i)).byteValue();
        }

        return fs;
    }

    private static final byte FRAME_HEAD = 126;
    private static final byte FRAME_TAIL = 127;

    public static byte[] frameWithLength(byte[] data, int[] length) {
        int dl = data.length;
        List bl = new ArrayList(100);
        bl.add(Byte.valueOf(FrameUtil.FRAME_HEAD));
        for(int i = 0; i < dl; i++) {
            byte b = data[i];
            bl.add(Byte.valueOf(b));
        }

        bl.add(Byte.valueOf(FrameUtil.FRAME_TAIL));
        int s = bl.size();
        byte[] fs = new byte[s];

        for(int i = 0; i < s; i++) {
            fs[i] = ((Byte) bl.get(i)).byteValue();
        }
        // The caller must pass an array of at least one element, which receives data.length + 2.
        length[0] = s;
        return fs;
    }
}
