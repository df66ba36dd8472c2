/*
 * Hook for load errors of a networked web view; loadingError is empty here, so any handling comes
 * from subclasses.
 */
package com.sylaza.mobile.frame.event.impl;

import android.webkit.WebView;

import com.sylaza.mobile.frame.IWadeMobile;

/**
 * 联网 WebView 的事件：资源加载出错时回调 loadingError
 */
public class NetWebViewEvent {

	protected IWadeMobile wademobile;

	public NetWebViewEvent(IWadeMobile wademobile) {
		this.wademobile = wademobile;
	}

	public void loadingError(WebView webView, int errorCode, String description, String failingUrl) {
	}
}
