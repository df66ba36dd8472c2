/*
 * Lets plugins, clients and web views reach the host's activity, plugin manager, current web view,
 * layouts and client, and start an activity on behalf of a plugin so the result can be matched to
 * that plugin.
 */
package com.sylaza.mobile.frame;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.frame.plugin.PluginManager;
import com.sylaza.mobile.ui.view.FlipperLayout;

/**
 * 承载页面与插件的宿主
 */
public interface IWadeMobile {

	public Activity getActivity();

	public PluginManager getPluginManager();

	public WadeWebView getCurrentWebView();

	public ViewGroup getMainLayout();

	public IWadeMobileClient getWadeMobileClient();

	public boolean getKeepRunning();

	public void startActivityForResult(Plugin command, Intent intent, int requestCode);

	public FlipperLayout getFlipperLayout();
}
