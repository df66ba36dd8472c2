/*
 * Declares the callback and Android activity lifecycle hooks a plugin implements; the callback
 * takes one string and may throw any exception.
 */
package com.sylaza.mobile.frame.plugin;

import android.content.Intent;

public interface IPlugin {
	public void callback(String param) throws Exception;

	public void onPause();

	public void onResume();

	public void onStop();

	public void onDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
