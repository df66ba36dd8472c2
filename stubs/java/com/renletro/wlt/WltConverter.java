// Stand-in for the closed WLT ID-photo decoder (com.renletro.wlt.WltConverter, a native library):
// the WLT format cannot be decoded here, so it writes a plain grey 102x126 PNG (the ID photo size)
// in place of the decoded photo.
package com.renletro.wlt;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

public class WltConverter {
	public int decode(String wltPath, String pngPath) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GRAY);
		FileOutputStream out = new FileOutputStream(pngPath);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return 1;
	}
}
