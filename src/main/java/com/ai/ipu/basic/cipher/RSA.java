/*
 * Converts RSA keys and text for encryption with RSA/ECB/PKCS1Padding. Public keys come from a
 * Base64 X.509 key string or from a certificate stream, and private keys from a Base64 PKCS#8
 * string or raw PKCS#8 bytes in a stream. encrypt turns UTF-8 text into Base64 ciphertext, and
 * decrypt reverses each step. Both pass the key, bytes and padding name to the inherited
 * doFinalEncrypt and doFinalDecrypt.
 */
package com.ai.ipu.basic.cipher;

import com.ai.ipu.basic.string.Base64;
import com.ai.ipu.basic.util.IpuLog;
import com.ai.ipu.basic.util.IpuUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA加密解密工具类 Private Key should be Pkcs8 version. Use following command.
 * openssl genrsa -out rsa_1024_priv.pem 1024 openssl pkcs8 -topk8 -in
 * rsa_1024_priv.pem -out pkcs8_rsa_1024_priv.pem -nocrypt
 */
public class RSA extends BasicCipher {

	/**
	 * 加密类型
	 */
	private static final String ENCRYPT_TYPE = "RSA";
	/**
	 * 加密填充
	 */
	private static final String ENCRYPT_PADDING_TYPE = "RSA/ECB/PKCS1Padding";

	/**
	 * 字符编码
	 */
	private static final String encode = "UTF-8";

	/**
	 * 根据公钥String信息加载公钥
	 *
	 * @param publicKeyStr
	 * @return RSAPublicKey
	 * @throws Exception
	 */
	private static RSAPublicKey loadPublicKey(String publicKeyStr) throws Exception {

		// Only these three exception types are caught. After logging, control falls to the null
		// return, so the caller gets null instead of an exception.
		try {

			// The decoded bytes must be a DER SubjectPublicKeyInfo structure, which is the form
			// X509EncodedKeySpec expects.
			byte[] buffer = Base64.decodeByte(publicKeyStr);
			java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(ENCRYPT_TYPE);

			java.security.spec.X509EncodedKeySpec keySpec = new java.security.spec.X509EncodedKeySpec(buffer);

			// The cast holds because a KeyFactory for "RSA" generates RSA keys.
			return (RSAPublicKey) keyFactory.generatePublic(keySpec);

		} catch (NoSuchAlgorithmException e) {
			IpuUtility.error("无此算法", e);
		} catch (InvalidKeySpecException e) {
			IpuUtility.error("公钥非法", e);
		} catch (NullPointerException e) {
			IpuUtility.error("公钥数据为空", e);
		}

		return null;
	}

	/**
	 * 根据私钥String信息加载私钥
	 *
	 * @param privateKeyStr
	 * @return RSAPrivateKey
	 * @throws Exception
	 */
	private static RSAPrivateKey loadPrivateKey(String privateKeyStr) throws Exception {

		try {

			byte[] buffer = Base64.decodeByte(privateKeyStr);
			// The decoded bytes must be PKCS#8 PrivateKeyInfo. A PKCS#1 key straight from "openssl
			// genrsa" is rejected with InvalidKeySpecException, which is logged.
			PKCS8EncodedKeySpec bobPubKeySpec = new PKCS8EncodedKeySpec(buffer);
			java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(ENCRYPT_TYPE);

			return (RSAPrivateKey) keyFactory.generatePrivate(bobPubKeySpec);

		} catch (NoSuchAlgorithmException e) {
			IpuUtility.error("无此算法", e);
		} catch (InvalidKeySpecException e) {
			IpuUtility.error("私钥非法", e);
		} catch (NullPointerException e) {
			IpuUtility.error("私钥数据为空", e);
		}

		return null;

	}

	/**
	 * 根据公钥文件流获取公钥
	 *
	 * @param is
	 * @return RSAPublicKey
	 * @throws Exception
	 */
	public static RSAPublicKey loadPublicKey(InputStream is) throws Exception {
		try {
			// The stream must hold a whole certificate in DER or PEM form, not a bare key; the
			// public key is taken from it.
			java.security.cert.CertificateFactory certificatefactory = java.security.cert.CertificateFactory.getInstance("X.509");
			java.security.cert.Certificate cert = certificatefactory.generateCertificate(is);
			return (RSAPublicKey) cert.getPublicKey();
		} catch (NullPointerException e) {
			IpuUtility.error("公钥输入流为空", e);
			return null;
		} finally {
			// The finally block closes the stream on every path, so this method takes ownership of
			// the caller's stream.
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * 根据私钥文件流获取私钥 PrivateKey should be Pkcs8 version.
	 *
	 * @param in
	 * @return RSAPrivateKey
	 * @throws Exception
	 */
	public static RSAPrivateKey loadPrivateKey(InputStream in) throws Exception {
		ByteArrayOutputStream out = null;
		try {

			out = new ByteArrayOutputStream();

			// Reads in 1 KB chunks until read returns -1. For example, a 1218-byte key arrives as
			// 1024 bytes, then 194.
			byte[] buf = new byte[1024];

			int count;
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(ENCRYPT_TYPE);

			// The bytes are used as read, with no Base64 step, so the file must be binary DER. A
			// PEM text file fails in generatePrivate.
			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(out.toByteArray());

			return (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);

		} catch (NullPointerException e) {
			// Only a null stream is turned into a null result. Unlike the string loader, key-spec
			// and algorithm errors propagate to the caller.
			IpuUtility.error("私钥输入流为空", e);
			return null;
		} finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		}

	}

	/**
	 * 加密
	 *
	 * @param publicKey
	 *            公钥
	 * @param plainText
	 *            原文
	 * @return String 密文
	 * @throws Exception
	 */
	public static String encrypt(RSAPublicKey publicKey, String plainText) throws Exception {

		// With PKCS#1 padding, a single RSA block carries at most the modulus length minus 11
		// bytes, which is 117 bytes for a 1024-bit key.
		byte[] cipherByte = doFinalEncrypt(publicKey, plainText.getBytes(encode), ENCRYPT_PADDING_TYPE);
		// The Base64 output is the form that decrypt expects as input.
		return Base64.encode(cipherByte);
	}

	/**
	 * 解密
	 *
	 * @param privateKey
	 *            私钥
	 * @param cipherText
	 *            密文
	 * @return String 原文
	 * @throws Exception
	 */
	public static String decrypt(RSAPrivateKey privateKey, String cipherText) throws Exception {
		// Undoes encrypt in reverse order: Base64 decode, decrypt with the same padding, then
		// UTF-8 decode.
		byte[] plainByte = doFinalDecrypt(privateKey, Base64.decodeByte(cipherText), ENCRYPT_PADDING_TYPE);
		return new String(plainByte, encode);
	}

	/**
	 * 生成密钥对
	 */
	private static void generateKeyPair() {
		java.security.KeyPairGenerator keyPairGen = null;
		try {
			keyPairGen = java.security.KeyPairGenerator.getInstance(ENCRYPT_TYPE);
		} catch (NoSuchAlgorithmException e) {
			// If no RSA generator exists, the stack trace is printed and nothing is logged.
			e.printStackTrace();
			return;
		}
		// 初始化密钥对生成器，密钥大小为1024位
		keyPairGen.initialize(1024, new java.security.SecureRandom());
		// 生成一个密钥对，保存在keyPair中
		java.security.KeyPair keyPair = keyPairGen.generateKeyPair();
		// 得到私钥
		java.security.interfaces.RSAPrivateKey privateKey = (java.security.interfaces.RSAPrivateKey) keyPair.getPrivate();
		// 得到公钥
		java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) keyPair.getPublic();
		// 得到私钥字符串
		java.math.BigInteger iPrivateKey = privateKey.getPrivateExponent();
		// BigInteger.toByteArray is big-endian two's complement, so a value with its top bit set
		// gains a leading zero byte; a 1024-bit modulus becomes 129 bytes.
		java.math.BigInteger iPublicKey = publicKey.getPublicExponent();
		java.math.BigInteger iModulus = publicKey.getModulus();

		IpuLog.debug("Private Exponent:\n" + Base64.encode(iPrivateKey.toByteArray()));
		IpuLog.debug("Public Exponent:\n" + Base64.encode(iPublicKey.toByteArray()));
		IpuLog.debug("Modulus Exponent:\n" + Base64.encode(iModulus.toByteArray()));

	}

}
