package com.sylaza.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具
 */
public class MobileGraphics {

	/** 图片按 JPEG 编码后转为 Base64 文本 */
	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail; JPEG has no alpha, so transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
	}

	/**
	 * 从 quality 起逐步降低 JPEG 质量，直到不大于 size KB（质量最低到 10）
	 */
	public static Bitmap compressImage(Bitmap bitmap, int size, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Integer KB, so 1535 bytes counts as 1 KB. From 85 the steps are 75, 65 … 15, then 5.
		while (out.size() / 1024 > size && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] bytes = out.toByteArray();
		// Returns a newly decoded bitmap; the input bitmap is left unchanged.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
