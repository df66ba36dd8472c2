/*
 * Loads template pages from local files and appends page data as a URL-encoded data query
 * parameter.
 */
package com.sylaza.mobile.frame.template;

import android.net.Uri;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.WadeWebView;

/**
 * 显示模板页面的 WebView
 */
public class TemplateWebView extends WadeWebView {

	public TemplateWebView(IWadeMobile wademobile) {
		super(wademobile);
	}

	/**
	 * 加载模板页面，数据（JSON 文本）以 data 参数附在地址后
	 */
	public void loadTemplate(String pageName, String data) {
		String url = Uri.fromFile(TemplateManager.getTemplateFile(pageName)).toString();
		if (data != null) {
			// Uri.encode escapes characters such as & and =, so JSON text survives as a single
			// parameter value.
			url += "?data=" + Uri.encode(data);
		}
		loadUrl(url);
	}
}
