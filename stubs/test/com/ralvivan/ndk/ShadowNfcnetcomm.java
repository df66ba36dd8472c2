/*
 * Test shadow standing in for the closed native library libnfcnetcomm (com.ralvivan.ndk.nfcnetcomm):
 * its native methods, driving nfcnetcomm's callbacks through NativeCardSession.
 */
package com.ralvivan.ndk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(nfcnetcomm.class)
public class ShadowNfcnetcomm {

	@Implementation
	protected void setJNIEnv() {
	}

	@Implementation
	protected void ReleaseJNIEnv() {
	}

	@Implementation
	protected void Close() {
	}

	@Implementation
	protected boolean Connect(String ip, int port, String certFile, String serverFile, String adhocFile) {
		return NativeCardSession.connect(ip, port, nfcnetcomm::OnReadFileCallBack_nfc, nfcnetcomm::OnGetFileCallBack_nfc,
				nfcnetcomm::OnReceiveError_nfc, nfcnetcomm::OnReceiveResult_nfc);
	}
}
