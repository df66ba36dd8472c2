/*
 * Checks an RSA round trip that uses a public key read from a PEM certificate and a PKCS#8 private
 * key. Also checks that a null private-key stream surfaces as IpuBaseException.
 */
package com.ai.ipu.basic.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ai.ipu.basic.util.IpuBaseException;

@RunWith(RobolectricTestRunner.class)
public class RSATest {

	@Test
	public void encryptWithCertificateKeyDecryptsWithPkcs8Key() throws Exception {
		RSAPublicKey publicKey = RSA.loadPublicKey(getClass().getResourceAsStream("rsa_cert.pem"));
		RSAPrivateKey privateKey = RSA.loadPrivateKey(getClass().getResourceAsStream("rsa_key.pk8"));
		// The text mixes Chinese and ASCII characters, so the round trip covers multibyte
		// characters.
		String plain = "营业员 order=42&sum=9.90";
		String cipher = RSA.encrypt(publicKey, plain);
		assertNotEquals(plain, cipher);
		assertEquals(plain, RSA.decrypt(privateKey, cipher));
	}

	@Test
	public void missingPrivateKeyStreamBecomesIpuBaseException() throws Exception {
		try {
			RSA.loadPrivateKey(null);
			fail();
		} catch (IpuBaseException e) {
			assertEquals("私钥输入流为空", e.getMessage());
			// The NullPointerException is kept as the cause.
			assertEquals(NullPointerException.class, e.getCause().getClass());
		}
	}
}
