/*
 * Packs interleaved R,G,B bytes into an opaque ARGB_8888 Bitmap, one int per pixel; too-short or
 * null input gives null.
 */
package com.brisara.tools;

import android.graphics.Bitmap;

public class Tool
{
	/**
	 * 每像素3字节(R,G,B)、逐行自上而下的数据转为 Bitmap
	 */
	public static Bitmap createRgbBitmap(byte[] rgb, int width, int height)
	{
		if (rgb == null || rgb.length < width * height * 3)
			return null;
		int[] colors = new int[width * height];
		// Pixel i reads bytes 3i..3i+2 with alpha forced to 0xff; the 0xff masks stop bytes above
		// 127 from sign-extending.
		for (int i = 0; i < colors.length; i++)
			colors[i] = 0xff000000 | ((rgb[i * 3] & 0xff) << 16)
					| ((rgb[i * 3 + 1] & 0xff) << 8) | (rgb[i * 3 + 2] & 0xff);
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
}
