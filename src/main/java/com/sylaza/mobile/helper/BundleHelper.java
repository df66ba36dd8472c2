/*
 * Reads typed extras from the Intent that started the held Activity, returning the caller's
 * default when the Intent has no extras or no value under the key.
 */
package com.sylaza.mobile.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BundleHelper {

	private Activity activity;

	public BundleHelper(Activity activity){
		this.activity = activity;
	}

	/**
	 * A missing key and a key mapped to null both yield defStr.
	 */
	public String getStringProperty(String key, String defStr) {
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String temp = bundle.getString(key);
			if (temp != null) {
				defStr = temp;
			}
		}
		return defStr;
	}

	public int getIntegerProperty(String key, int defValue) {
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The extra must be stored as an Integer, otherwise this cast throws
			// ClassCastException; getBooleanProperty has the same rule for Boolean.
			Integer temp = (Integer) bundle.get(key);
			if (temp != null) {
				defValue = temp;
			}
		}
		return defValue;
	}

	public boolean getBooleanProperty(String key, boolean defFlag) {
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Boolean temp = (Boolean) bundle.get(key);
			if (temp != null) {
				defFlag = temp;
			}
		}
		return defFlag;
	}
}
