/*
 * Reads the issuer reply extras RSP_CODE, ARPC and SCRIPT from an Intent.
 */
package com.renletro.model;

import android.content.Intent;

/** 联机应答：39 域应答码、ARPC 与发卡行脚本（十六进制） */
public class OnlineResponse {
	private final Intent intent;

	public OnlineResponse(Intent intent) {
		// A null Intent becomes an empty one, so each getter returns null instead of throwing.
		this.intent = intent == null ? new Intent() : intent;
	}

	public String getRspCode() {
		return intent.getStringExtra("RSP_CODE");
	}

	public String getArpc() {
		return intent.getStringExtra("ARPC");
	}

	public String getScript() {
		return intent.getStringExtra("SCRIPT");
	}
}
