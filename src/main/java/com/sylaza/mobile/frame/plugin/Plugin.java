/*
 * Base class for plugins invoked by PluginManager. Before each call the manager stores the page's
 * callback function name, and callback later runs that function in the current web view with the
 * escaped result. One instance serves a host and the name is a single field, so a later call
 * replaces the name that an earlier call answers to.
 */
package com.sylaza.mobile.frame.plugin;

import android.app.Activity;
import android.content.Intent;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.util.EscapeUnescape;

/**
 * 插件基类：页面经 PluginManager 调用插件的方法，插件以 callback 把结果交回页面的回调函数
 */
public abstract class Plugin implements IPlugin {
	protected final String TAG = getClass().getSimpleName();

	protected IWadeMobile wademobile;
	protected Activity context;

	/** 本次调用的页面回调函数 */
	private String callbackName;

	public Plugin(IWadeMobile wademobile) {
		this.wademobile = wademobile;
		this.context = wademobile.getActivity();
	}

	void setCallback(String callbackName) {
		this.callbackName = callbackName;
	}

	/**
	 * 以结果调用页面的回调函数（结果经 escape 传入，页面内 unescape）
	 */
	public void callback(String param) {
		// A null or empty callback name drops the result, and nothing runs.
		if (isNull(callbackName)) {
			return;
		}
		wademobile.getCurrentWebView().executeJs(script(callbackName, param));
	}

	static String script(String function, String param) {
		// Builds an immediately invoked function such as
		// (function(msg){done(unescape(msg));})('...'); the escaped text is passed as a quoted
		// string literal and unescaped before the page function receives it.
		return "(function(msg){" + function + "(unescape(msg));})('" + EscapeUnescape.escape(param) + "')";
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		// Passes this plugin along with the request so the host can associate the activity result
		// with it.
		wademobile.startActivityForResult(this, intent, requestCode);
	}

	protected boolean isNull(String value) {
		return value == null || "".equals(value);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
