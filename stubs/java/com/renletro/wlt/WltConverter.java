// Stand-in for the closed WLT ID-photo decoder (com.renletro.wlt.WltConverter, a native library):
// the WLT codec cannot be decoded here, so it reads the given WLT bytes and writes a plain grey
// 102x126 PNG (the ID photo size) whose pixels come from those bytes. A missing WLT file throws
// FileNotFoundException (what IDImageUtil catches); an empty one returns -1, success 1.
package com.renletro.wlt;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WltConverter {
	public int decode(String wltPath, String pngPath) throws IOException {
		byte[] wlt;
		FileInputStream in = new FileInputStream(wltPath);
		try {
			wlt = in.readAllBytes();
		} finally {
			in.close();
		}
		if (wlt.length == 0) {
			return -1;
		}
		int[] pixels = new int[102 * 126];
		for (int i = 0; i < pixels.length; i++) {
			int grey = wlt[i % wlt.length] & 0xFF;
			pixels[i] = Color.rgb(grey, grey, grey);
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, 102, 126, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(pngPath);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return 1;
	}
}
