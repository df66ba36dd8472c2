/*
 * Writes online-request values into the wrapped Intent: string extras, plus CUSTOM_BYTE as a byte
 * extra. build returns the constructor's own Intent, so later setter calls still change it.
 */
package com.renletro.model;

import android.content.Intent;

/** 联机请求数据（ARQC、55 域等） */
public class CardTransData {
	private final Intent intent;

	public CardTransData(Intent intent) {
		this.intent = intent;
	}

	public void setArqc(String v) {
		intent.putExtra("ARQC", v);
	}

	public void setCustomByte(byte v) {
		intent.putExtra("CUSTOM_BYTE", v);
	}

	public void setIssuerData(String v) {
		intent.putExtra("ISSUER_DATA", v);
	}

	public void setField55(String v) {
		intent.putExtra("FIELD55", v);
	}

	public void setCardSeq(String v) {
		intent.putExtra("CARD_SEQ", v);
	}

	public void setScriptResult(String v) {
		intent.putExtra("SCRIPT_RESULT", v);
	}

	public Intent build() {
		return intent;
	}
}
