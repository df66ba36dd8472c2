/*
 * Wraps single DES and triple DES in ECB mode with no padding, using the JCE key factories and
 * Cipher. Every method builds a key spec from the raw key bytes, derives a SecretKey, runs one
 * doFinal and returns the bytes. Any exception is printed and turns into a null result, so callers
 * must check for null. The 3DES pair zero-pads the input up to a multiple of 8 and widens a
 * 16-byte key to 24 bytes; the DES pair passes the data through unchanged.
 */
package com.pelvobex.SYDReader;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class MyDES {

	/**
	 * NoPadding means doFinal rejects any input whose length is not a multiple of 8. In the DES
	 * methods that exception is caught and the method returns null.
	 */
	static String desTransformation = "DES/ECB/NoPadding";
	static String tripleDesTransformation = "DESede/ECB/NoPadding";

	/**
	 * DES加密
	 * 
	 * @param pass 8字节密码
	 * @param buf8 8字节数据
	 * @return 8字节数据加密数据
	 */
	public static byte[] des_crypt(byte[] pass, byte[] buf8) {
		byte[] result = null;
		try {
			// DESKeySpec takes the first 8 bytes of pass. A key shorter than 8 bytes throws, which
			// leaves the result null.
			DESKeySpec dks = new DESKeySpec(pass);

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");

			SecretKey secretKey = keyFactory.generateSecret(dks);

			// using DES in ECB mode
			Cipher cipher = Cipher.getInstance(desTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			result = cipher.doFinal(buf8);

		} catch (Exception e) {
			e.printStackTrace();
			// Only the encrypt path logs through DebugLog; des_decrypt only prints the stack
			// trace.
			DebugLog.error("des_crypt", "faile");
		}
		return result;
	}

	/**
	 * DES解密
	 * 
	 * @param pass 8字节密码
	 * @param buf8 8字节数据
	 * @return 8字节解密数据
	 */
	public static byte[] des_decrypt(byte[] pass, byte[] buf8) {
		byte[] result = null;
		try {
			DESKeySpec dks = new DESKeySpec(pass);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(dks);
			// using DES in ECB mode
			Cipher cipher = Cipher.getInstance(desTransformation);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			result = cipher.doFinal(buf8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 3DES加密
	 * 
	 * @param pass 16或24字节密码
	 * @param buf8k 数据
	 * @return 3DES加密数据
	 */
	public static byte[] trides_crypt(byte[] pass, byte[] buf8k) {
		byte []result = null;
		try {
			// create a raw key
			byte[] keyBuf = new byte[24];
			// 数据长度补齐到8的倍数，不足部分补0
			int nCopyLen = buf8k.length;
			// Rounds the length up to the next multiple of 8; for example, 13 gives 13 - 5 + 8 =
			// 16, and 16 stays 16.
			if (buf8k.length % 8 != 0) {
				nCopyLen = buf8k.length - buf8k.length % 8 + 8;
			}

			byte[] plainBuf = null;
			// An empty input leaves nCopyLen at 0 and plainBuf null. The loop below then throws
			// NullPointerException, which is caught, so the method returns null.
			if (nCopyLen != 0)
				plainBuf = new byte[nCopyLen];

			for (int i = 0; i < plainBuf.length; i++) {
				plainBuf[i] = 0;
			}
			System.arraycopy(buf8k, 0, plainBuf, 0, buf8k.length);
			// A 16-byte key K1|K2 becomes K1|K2|K1 by copying its first 8 bytes into bytes 16 to
			// 23. Any other length copies 24 bytes, so a key shorter than 24 bytes throws and the
			// method returns null.
			if (pass.length == 16) {
				System.arraycopy(pass, 0, keyBuf, 0, pass.length);
				System.arraycopy(pass, 0, keyBuf, 16, 8);
			} else {
				System.arraycopy(pass, 0, keyBuf, 0, 24);
			}

			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyBuf);
			SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey key = mySecretKeyFactory.generateSecret(myKeySpec);
			Cipher cihper = Cipher.getInstance(tripleDesTransformation);
			cihper.init(Cipher.ENCRYPT_MODE, key);
			// The ciphertext is as long as the padded input, so 13 plaintext bytes yield 16 bytes.
			result = cihper.doFinal(plainBuf);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 3DES 解密
	 * 
	 * @param pass 16或24字节密码
	 * @param buf8k 密文
	 * @return 3DES解密数据
	 */
	public static byte[] trides_decrypt(byte[] pass, byte[] buf8k) {
		byte []result = null;
		try {
			// create a raw key
			byte[] keyBuf = new byte[24];
			// 数据长度补齐到8的倍数，不足部分补0
			int nCopyLen = buf8k.length;
			// The ciphertext gets the same zero-padding, so input that came from trides_crypt is
			// already a multiple of 8 and is left as is.
			if (buf8k.length % 8 != 0) {
				nCopyLen = buf8k.length - buf8k.length % 8 + 8;
			}
			byte[] plainBuf = null;
			if (nCopyLen != 0)
				plainBuf = new byte[nCopyLen];
			for (int i = 0; i < plainBuf.length; i++) {
				plainBuf[i] = 0;
			}
			System.arraycopy(buf8k, 0, plainBuf, 0, buf8k.length);
			if (pass.length == 16) {
				System.arraycopy(pass, 0, keyBuf, 0, pass.length);
				System.arraycopy(pass, 0, keyBuf, 16, 8);
			} else {
				System.arraycopy(pass, 0, keyBuf, 0, 24);
			}

			DESedeKeySpec myKeySpec = new DESedeKeySpec(keyBuf);
			SecretKeyFactory mySecretKeyFactory = SecretKeyFactory
					.getInstance("DESede");
			SecretKey key = mySecretKeyFactory.generateSecret(myKeySpec);
			Cipher cihper = Cipher.getInstance(tripleDesTransformation);
			cihper.init(Cipher.DECRYPT_MODE, key);
			// The plaintext keeps the zero bytes added during encryption. The caller must know the
			// original length to trim them.
			result = cihper.doFinal(plainBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
