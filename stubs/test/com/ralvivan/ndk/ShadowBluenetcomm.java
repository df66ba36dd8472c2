/*
 * Test shadow standing in for the closed native library libbluenetcomm (com.ralvivan.ndk.bluenetcomm):
 * its native methods, driving bluenetcomm's callbacks through NativeCardSession.
 */
package com.ralvivan.ndk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bluenetcomm.class)
public class ShadowBluenetcomm {

	@Implementation
	protected void setJNIEnv() {
	}

	@Implementation
	protected void getICCID() {
	}

	@Implementation
	protected void Close() {
	}

	@Implementation
	protected boolean Connect(String ip, int port, String certFile, String serverFile, String adhocFile, byte[] puk, boolean sign) {
		return NativeCardSession.connect(ip, port, bluenetcomm::OnReadFileCallBack, bluenetcomm::OnGetFileCallBack,
				bluenetcomm::OnReceiveError, bluenetcomm::OnReceiveResult);
	}
}
