/*
 * Fingerprints an installed package by the SHA-1 digest of its first signing certificate, encoded
 * as Base64. Any failure, including an unknown package name, ends in an empty string.
 */
package com.velmero.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * 应用签名
 */
public class SignatureUtils {

    /**
     * 取包 packageName 的第一个签名证书的 SHA-1 摘要（Base64）；取不到时返回空串
     */
    public static String parseSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            // NO_WRAP keeps the result on one line. The 20-byte digest encodes to 28 characters,
            // the last of which is '=' padding.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
