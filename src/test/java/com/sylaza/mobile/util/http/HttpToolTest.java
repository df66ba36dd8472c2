/*
 * urlEncode encodes each key and value in the given charset, splitting each pair at its first =
 * only.
 */
package com.sylaza.mobile.util.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpToolTest {

	@Test
	public void urlEncodeEncodesKeysAndValuesButKeepsSeparators() throws Exception {
		assertEquals("a+b=%E4%BD%A0&d=e%3Df", HttpTool.urlEncode("a b=你&d=e=f", "UTF-8"));
	}
}
