/*
 * Applies settings to a web view before it is used.
 */
package com.sylaza.mobile.frame;

import android.webkit.WebView;

/**
 * WebView 设置
 */
public interface IWebviewSetting {

	public void setWebViewStyle(WebView webView);
}
