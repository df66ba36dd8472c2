/*
 * Receives the host activity's key and lifecycle events so another object can handle them.
 */
package com.sylaza.mobile.frame;

import android.view.KeyEvent;

/**
 * Activity 事件转交
 */
public interface IActivityOverload {

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public void onPause();

	public void onResume();

	public void onDestroy();
}
