/*
 * Enables JavaScript, which the page bridge and executeJs depend on, and sets the default text
 * encoding from the encode config entry.
 */
package com.sylaza.mobile.frame.impl;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.IWebviewSetting;
import com.sylaza.mobile.frame.config.MobileConfig;

public class WebviewSetting implements IWebviewSetting {

	protected IWadeMobile wademobile;

	public WebviewSetting(IWadeMobile wademobile) {
		this.wademobile = wademobile;
	}

	public void setWebViewStyle(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName(MobileConfig.getInstance().getEncode());
	}
}
