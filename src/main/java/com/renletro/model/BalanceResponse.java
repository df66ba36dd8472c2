/*
 * Adds CURRENCY and BALANCE extras to a caller-supplied Intent. build returns that same Intent.
 */
package com.renletro.model;

import android.content.Intent;

/** 电子现金余额（分）及币种代码 */
public class BalanceResponse {
	private final Intent intent;

	public BalanceResponse(Intent intent) {
		this.intent = intent;
	}

	public void setBalance(String currency, int balance) {
		intent.putExtra("CURRENCY", currency);
		intent.putExtra("BALANCE", balance);
	}

	public Intent build() {
		return intent;
	}
}
