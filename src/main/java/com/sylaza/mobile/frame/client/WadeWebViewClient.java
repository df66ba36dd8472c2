/*
 * Forwards web view load errors to a NetWebViewEvent, whose loadingError does nothing unless a
 * subclass overrides it.
 */
package com.sylaza.mobile.frame.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.event.impl.NetWebViewEvent;

/**
 * 把 WebView 的加载错误交给事件对象
 */
public class WadeWebViewClient extends WebViewClient {

	protected IWadeMobile wademobile;
	protected NetWebViewEvent event;

	public WadeWebViewClient(IWadeMobile wademobile, NetWebViewEvent event) {
		this.wademobile = wademobile;
		this.event = event;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		event.loadingError(view, errorCode, description, failingUrl);
	}
}
