/*
 * Records card-read values as string extras on the Intent it wraps: TRACK2, PAN, EXPIRY, PAN_SEQ,
 * TRACK2_DATA and TRACK2_COPY. build returns that Intent.
 */
package com.renletro.model;

import android.content.Intent;

/** 读卡数据（PAN、二磁道、有效期、卡序号），随 build() 的 Intent 交给调用方 */
public class TransactionData {
	private final Intent intent;

	public TransactionData(Intent intent) {
		this.intent = intent;
	}

	public void setTrack2(String v) {
		intent.putExtra("TRACK2", v);
	}

	public void setPan(String v) {
		intent.putExtra("PAN", v);
	}

	public void setExpiry(String v) {
		intent.putExtra("EXPIRY", v);
	}

	public void setPanSeq(String v) {
		intent.putExtra("PAN_SEQ", v);
	}

	public void setTrack2Data(String v) {
		intent.putExtra("TRACK2_DATA", v);
	}

	public void setTrack2Copy(String v) {
		intent.putExtra("TRACK2_COPY", v);
	}

	public Intent build() {
		return intent;
	}
}
