/*
 * Converts a Bitmap to Base64 text through JPEG and back, plus a helper that strips whitespace
 * such as the line breaks in Base64 output.
 */
package com.cyrelio.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 头像与 Base64 文本互转
 */
public class ImageBase64 {
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss low, but any alpha channel is dropped because JPEG has none.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** 去掉空格、制表符和换行 */
    public static String replaceBlank(String str) {
        return str == null ? "" : str.replaceAll("\\s*|\t|\r|\n", "");
    }
}
