/*
 * Instance helpers for 3DES ECB: encrypt pads the data and encrypts it with the JCE DESede cipher,
 * decrypt hands off to DesCipher, and both print the stack trace on any exception.
 */
package com.renletro.crypto;

import com.renletro.device.DesCipher;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES ECB（无填充），16 字节密钥按 K1|K2|K1 扩展；解密即 DesCipher 的 ECB。失败返回 null。
 */
public class CipherUtils {
	public byte[] decrypt(byte[] data, byte[] key) {
		try {
			return DesCipher.desDecrypt(DesCipher.MODE_ECB, data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 数据按 8 字节补 0 后加密
	public byte[] encrypt(byte[] data, byte[] key) {
		try {
			// Keys of other lengths are passed on unchanged, and DESedeKeySpec needs at least 24
			// bytes.
			if (key.length == 16) {
				byte[] k = new byte[24];
				System.arraycopy(key, 0, k, 0, 16);
				System.arraycopy(key, 0, k, 16, 8);
				key = k;
			}
			// Zero padding rounds the length up to a multiple of 8, e.g. 10 bytes become 16; input
			// already a multiple of 8 gets no extra block.
			byte[] padded = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, padded, 0, data.length);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
			return cipher.doFinal(padded);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
