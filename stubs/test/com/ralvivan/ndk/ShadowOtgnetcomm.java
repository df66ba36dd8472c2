/*
 * Test shadow standing in for the closed native library libotgnetcomm (com.ralvivan.ndk.otgnetcomm):
 * its native methods, driving otgnetcomm's callbacks through NativeCardSession.
 */
package com.ralvivan.ndk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(otgnetcomm.class)
public class ShadowOtgnetcomm {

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
	protected boolean Connect(String ip, int port, String certFile, String serverFile, String adhocFile, byte[] puk, boolean sign) {
		return NativeCardSession.connect(ip, port, otgnetcomm::OnReadFileCallBack_otg, otgnetcomm::OnGetFileCallBack_otg,
				otgnetcomm::OnReceiveError_otg, otgnetcomm::OnReceiveResult_otg);
	}
}
