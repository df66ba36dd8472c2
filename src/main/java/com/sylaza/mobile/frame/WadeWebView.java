/*
 * Web view that exposes a JavaScript bridge object, through which page scripts dispatch plugin
 * actions, and that runs scripts back in the page. Bridge calls arrive on a background thread and
 * are posted to the UI thread before PluginManager.dispatch runs. executeJs likewise posts
 * evaluateJavascript to the UI thread, so plugins can call it from any thread.
 */
package com.sylaza.mobile.frame;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 承载页面的 WebView：页面经 JS 对象 WadeMobile 调用插件，插件结果经 executeJs 回到页面
 */
public class WadeWebView extends WebView {

	/** 页面调用原生的 JS 对象名 */
	public static final String BRIDGE_NAME = "WadeMobile";

	protected IWadeMobile wademobile;
	protected Context context;

	public WadeWebView(IWadeMobile wademobile) {
		super(wademobile.getActivity());
		this.wademobile = wademobile;
		this.context = wademobile.getActivity();
		// initialize is called from this constructor, so a subclass override runs before the
		// subclass's own field initializers and before the bridge is added.
		initialize();
		addJavascriptInterface(new Bridge(), BRIDGE_NAME);
	}

	protected void initialize() {
	}

	/**
	 * 在 UI 线程执行脚本
	 */
	public void executeJs(final String script) {
		wademobile.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}

	public void loadRemoteUrl(String url) {
		loadUrl(url);
	}

	/**
	 * 页面可见的桥：execute(动作名, JSON 数组参数, 成功回调函数, 失败回调函数)
	 */
	public class Bridge {
		@JavascriptInterface
		public void execute(final String action, final String param, final String callback, final String error) {
			wademobile.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					wademobile.getPluginManager().dispatch(action, param, callback, error);
				}
			});
		}
	}
}
