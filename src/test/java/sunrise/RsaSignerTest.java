/*
 * Signs with a fresh RSA key passed as PKCS#8 hex and checks that the result is "0101" followed by
 * the hex of an MD5withRSA signature over the text's GBK bytes. An unparsable key makes sign
 * return a fixed failure text and makes the parser throw.
 */
package sunrise;

import static org.junit.Assert.*;

import com.renletro.util.HexUtil;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class RsaSignerTest {
	@Test
	public void signsTheGbkTextWithMd5RsaBehind0101() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		byte[] pkcs8 = pair.getPrivate().getEncoded();
		String signed = new RsaSigner().sign(HexUtil.toHex(pkcs8, pkcs8.length), "业务-123");
		assertTrue(signed.startsWith("0101"));
		Signature verify = Signature.getInstance("MD5withRSA");
		verify.initVerify(pair.getPublic());
		verify.update("业务-123".getBytes("GBK"));
		assertTrue(verify.verify(HexUtil.hexToBytes(signed.substring(4))));
		assertEquals("签名失败", new RsaSigner().sign("0102", "x"));
		try {
			PrivateKeyParser.parsePrivateKey("0102");
			fail();
		} catch (Exception e) {
			assertEquals("私钥非法", e.getMessage());
		}
	}
}
