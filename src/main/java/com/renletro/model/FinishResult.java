/*
 * Fills a caller's Intent with transaction-end extras: STATUS as an int, and ARQC, ISSUER_SCRIPT
 * and SCRIPT as strings. build hands back that Intent.
 */
package com.renletro.model;

import android.content.Intent;

/** 交易结束结果 */
public class FinishResult {
	private final Intent intent;

	public FinishResult(Intent intent) {
		this.intent = intent;
	}

	public void setStatus(int v) {
		intent.putExtra("STATUS", v);
	}

	public void setArqc(String v) {
		intent.putExtra("ARQC", v);
	}

	public void setIssuerScript(String v) {
		intent.putExtra("ISSUER_SCRIPT", v);
	}

	public void setScript(String v) {
		intent.putExtra("SCRIPT", v);
	}

	public Intent build() {
		return intent;
	}
}
