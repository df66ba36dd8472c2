package com.sylaza.mobile.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地库文件
 */
public class CpuArchitecture {

	/**
	 * 把 assets 中的库文件复制到应用私有目录 files/libs 下的 destPath
	 */
	public static void copyAssetsLib(Context context, String assetName, String destPath) throws Exception {
		// destPath is relative to files/libs; an existing file there is overwritten.
		File dest = new File(new File(context.getFilesDir(), "libs"), destPath);
		dest.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(assetName);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
