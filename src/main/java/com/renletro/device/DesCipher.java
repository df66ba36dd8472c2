/*
 * Decrypts hex-encoded data with Triple DES and no padding, either in ECB mode or in CBC mode with
 * an eight-byte zero IV. decryptHex turns the hex data and key into bytes, passes them to
 * desDecrypt, and re-encodes the plaintext as lowercase hex. decryptEcbHex fixes the mode to ECB.
 */
package com.renletro.device;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class DesCipher {
	/**
	 * Mode selectors that desDecrypt compares against; decryptEcbHex passes MODE_ECB.
	 */
	public static int MODE_ECB = 1;
	public static int MODE_CBC = 2;

	/**
	 * Gives the character's position in the lowercase digit set, so 'c' yields 12; a character
	 * outside the set yields -1, so callers lowercase first.
	 */
	private static byte hexCharToNibble(char c) {
		String value = "0123456789abcdef";
		byte nibble = (byte) value.indexOf(c);
	    
		return nibble;
	}

	public static String decryptHex(int mode, String data, String key)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] arrayOfByte = desDecrypt(mode, hexToBytes(data), hexToBytes(key));
		return bytesToHex(arrayOfByte);
	}

	public static String decryptEcbHex(String data, String key)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		return decryptHex(MODE_ECB, data, key);
	}

	/**
	 * Masks each byte to 0..255 and left-pads single digits, so byte 0x0A gives "0a" and byte -1
	 * gives "ff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < bytes.length; i++) {
			int temp = bytes[i] & 0xFF;
			String str = Integer.toHexString(temp);
			if (str.length() < 2) {
				sb.append(0);
			}
			sb.append(str);
		}
		return sb.toString().toLowerCase();
	}

	public static byte[] desDecrypt(int mode, byte[] data, byte[] decryptKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// a 16-byte key is expanded to 24 bytes as K1|K2|K1
		if (decryptKey.length == 16) {
			byte[] key = new byte[24];
			System.arraycopy(decryptKey, 0, key, 0, decryptKey.length);
			System.arraycopy(decryptKey, 0, key, 16, 8);
			decryptKey = key;
		}

		// DESedeKeySpec reads the first 24 bytes and throws InvalidKeyException for shorter keys,
		// so only 16-byte keys are widened.
		DESedeKeySpec dks = new DESedeKeySpec(decryptKey);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
		SecretKey securekey = skf.generateSecret(dks);
		Cipher cipher = null;
		if (mode == MODE_ECB) {
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, securekey);
		} else if (mode == MODE_CBC) {
			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, securekey, new IvParameterSpec(
					new byte[8]));
		}
		// With NoPadding the data length must be a multiple of 8 bytes, or
		// IllegalBlockSizeException is thrown.
		return cipher.doFinal(data);
	}

	/**
	 * Combines each character pair as high and low nibble, so "1A" gives 0x1a; an odd final
	 * character is ignored.
	 */
	public static byte[] hexToBytes(String hex) {
		hex = hex.toLowerCase();
		byte[] bytes = new byte[hex.length() / 2];
		char[] chars = hex.toCharArray();
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (hexCharToNibble(chars[(i * 2)]) << 4 | hexCharToNibble(chars[(i * 2 + 1)]));
		return bytes;
	}
}
