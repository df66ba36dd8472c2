// Stand-in for brisara's closed native library libiskaer (Robolectric skips its loadLibrary, and
// libwlt2bmp's, once the class is shadowed): iskaerNativeMethod checks the reader's answer to the
// vendor-device challenge. The check is the vendor's and cannot be answered here, so the stand-in
// refuses every answer (returns 0).
package com.brisara.client;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BtReaderClient.class)
public class ShadowBtReaderClient {
	@Implementation
	protected int iskaerNativeMethod(String response) {
		return 0;
	}
}
