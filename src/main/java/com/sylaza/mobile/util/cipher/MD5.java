package com.sylaza.mobile.util.cipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 摘要，输出32位小写十六进制
 */
public class MD5 {

	public static String hexDigest(String str) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Uses UTF-8 so the digest does not depend on the platform's default charset.
		return toHex(md.digest(str.getBytes("UTF-8")));
	}

	public static String hexDigestByFile(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xff stops sign extension, so each byte gives two digits: -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
