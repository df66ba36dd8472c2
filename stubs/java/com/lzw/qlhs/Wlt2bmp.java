// Stand-in for the closed native WLT photo decoder com.lzw.qlhs.Wlt2bmp (libwlt2bmp).
// It does not decode: for a 1024-byte WLT block it gives a plain 102x126 RGB placeholder
// (a solid light-grey face area) so that the caller's image path runs.
package com.lzw.qlhs;

public class Wlt2bmp {
	public static final int WIDTH = 102;
	public static final int HEIGHT = 126;

	/** @return 1 when out holds the 102x126x3 RGB picture, else 0 */
	public static int picUnpack(byte[] wlt, byte[] out) {
		if (wlt == null || wlt.length < 1024 || out == null || out.length < WIDTH * HEIGHT * 3)
			return 0;
		java.util.Arrays.fill(out, 0, WIDTH * HEIGHT * 3, (byte) 0xC8);
		return 1;
	}
}
