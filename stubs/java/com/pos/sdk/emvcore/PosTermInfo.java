// Stand-in for the closed POS SDK's EMV terminal parameters (com.pos.sdk.emvcore.PosTermInfo):
// only the fields this project sets.
package com.pos.sdk.emvcore;

public class PosTermInfo {
	/** 1: terminal supports electronic cash */
	public byte bTermEcSpt;
	/** 1: check the exception (black) list */
	public byte bExceptionFile;

	@Override
	public String toString() {
		return "PosTermInfo{bTermEcSpt=" + bTermEcSpt + ", bExceptionFile=" + bExceptionFile + "}";
	}
}
