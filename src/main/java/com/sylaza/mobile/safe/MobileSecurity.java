/*
 * Decrypts a resource text: it reads the whole Reader, trims it and Base64-decodes it. It then
 * decrypts with AES/ECB/PKCS5Padding, using the Base64 key from security_key, and turns the bytes
 * into a string in the configured charset.
 */
package com.sylaza.mobile.safe;

import com.ai.ipu.basic.cipher.BasicCipher;
import com.ai.ipu.basic.string.Base64;
import com.sylaza.mobile.frame.config.MobileConfig;

import java.io.Reader;

import javax.crypto.spec.SecretKeySpec;

/**
 * 加密资源的解密：资源为 Base64 文本的 AES 密文，密钥取配置项 security_key（Base64）
 */
public class MobileSecurity {

	public static String decryptReader(Reader reader) throws Exception {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int len;
		// The reader is read to the end but not closed here; the caller keeps ownership of it.
		while ((len = reader.read(buf)) != -1) {
			sb.append(buf, 0, len);
		}
		String encode = MobileConfig.getInstance().getEncode();
		SecretKeySpec key = new SecretKeySpec(Base64.decodeByte(MobileConfig.getInstance().getConfigValue("security_key")), "AES");
		byte[] plain = BasicCipher.doFinalDecrypt(key, Base64.decodeByte(sb.toString().trim()), "AES/ECB/PKCS5Padding");
		return new String(plain, encode);
	}
}
