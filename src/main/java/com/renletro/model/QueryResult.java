/*
 * Stores records as RECORD_<index> extras, with COUNT set separately. Nothing checks that COUNT
 * matches the indices written.
 */
package com.renletro.model;

import android.content.Intent;

/** 交易明细：RECORD_0..RECORD_n-1 与 COUNT */
public class QueryResult {
	private final Intent intent;

	public QueryResult(Intent intent) {
		this.intent = intent;
	}

	public void setRecord(int index, String record) {
		intent.putExtra("RECORD_" + index, record);
	}

	public void setCount(int count) {
		intent.putExtra("COUNT", count);
	}

	public Intent build() {
		return intent;
	}
}
