/*
 * Static helpers that turn UTF-8 text into Base64 AES ciphertext and back, returning null instead
 * of throwing when the cipher fails.
 */
package com.cyrelio.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密端口上的报文加解密：AES/ECB/PKCS5Padding，密文以 Base64 文本传输。
 */
public class AESSecurity {
    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key string's UTF-8 bytes are the raw AES key, so it must be 16, 24 or 32 bytes
            // long; otherwise init throws and null is returned.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            LogUtils.e("encrypt " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Base64 decoding runs before decryption; malformed text raises
            // IllegalArgumentException, which is caught together with cipher errors.
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.e("decrypt " + e.getMessage());
            return null;
        }
    }
}
