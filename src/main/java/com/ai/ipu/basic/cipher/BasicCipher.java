package com.ai.ipu.basic.cipher;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * 加密解密基础类
 */
public class BasicCipher {

	/**
	 * 加密
	 *
	 * @param key
	 *            密钥
	 * @param data
	 *            原文
	 * @param transformation
	 *            加密算法/模式/填充
	 * @return byte[] 密文
	 * @throws Exception
	 */
	public static byte[] doFinalEncrypt(Key key, byte[] data, String transformation) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, key, data, transformation);
	}

	/**
	 * 解密
	 *
	 * @param key
	 *            密钥
	 * @param data
	 *            密文
	 * @param transformation
	 *            加密算法/模式/填充
	 * @return byte[] 原文
	 * @throws Exception
	 */
	public static byte[] doFinalDecrypt(Key key, byte[] data, String transformation) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, key, data, transformation);
	}

	private static byte[] doFinal(int mode, Key key, byte[] data, String transformation) throws Exception {
		// A new Cipher per call, so calls share no state across threads.
		Cipher cipher = Cipher.getInstance(transformation);
		// Only the key is passed, so this suits transformations that need no IV or other
		// parameters; decrypting in a mode that needs them throws.
		cipher.init(mode, key);
		// Single-shot: all data is processed at once and padding is added or checked; wrong
		// padding on decrypt throws.
		return cipher.doFinal(data);
	}

}
