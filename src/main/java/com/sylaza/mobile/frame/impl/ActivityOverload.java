/*
 * Passes pause, resume and destroy to each plugin the PluginManager has created so far, in
 * creation order, and returns false from onKeyDown so key presses are not consumed here.
 */
package com.sylaza.mobile.frame.impl;

import android.view.KeyEvent;

import com.sylaza.mobile.frame.IActivityOverload;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.plugin.Plugin;

/**
 * 把 Activity 的生命周期转给已创建的插件；按键不作处理，交回默认处理
 */
public class ActivityOverload implements IActivityOverload {

	protected IWadeMobile wademobile;

	public ActivityOverload(IWadeMobile wademobile) {
		this.wademobile = wademobile;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onPause() {
		// getPlugins returns a copy, so a plugin created during this loop is not visited and does
		// not disturb the iteration.
		for (Plugin plugin : wademobile.getPluginManager().getPlugins()) {
			plugin.onPause();
		}
	}

	public void onResume() {
		for (Plugin plugin : wademobile.getPluginManager().getPlugins()) {
			plugin.onResume();
		}
	}

	public void onDestroy() {
		for (Plugin plugin : wademobile.getPluginManager().getPlugins()) {
			plugin.onDestroy();
		}
	}
}
