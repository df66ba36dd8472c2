/*
 * Plugin that posts an action name and JSON data as form fields to the configured request URL and
 * returns the response text.
 */
package com.sylaza.mobile.func;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.util.http.HttpTool;
import com.valvalio.common.data.IData;

import java.net.URLEncoder;

/**
 * 网络插件：向应用服务端（配置项 request_url）以 POST action=动作名&data=参数JSON 请求数据，返回应答文本
 */
public class MobileNetWork extends Plugin {

	public MobileNetWork(IWadeMobile wademobile) {
		super(wademobile);
	}

	public String dataRequest(String action, IData param) throws Exception {
		String encode = MobileConfig.getInstance().getEncode();
		// Both fields are URL-encoded in the configured charset, and a null param is sent as an
		// empty JSON object; for example, action "login" with no data posts
		// action=login&data=%7B%7D.
		String postData = "action=" + URLEncoder.encode(action, encode) + "&data="
				+ URLEncoder.encode(param == null ? "{}" : param.toString(), encode);
		return HttpTool.httpRequest(MobileConfig.getInstance().getRequestUrl(), postData, "POST");
	}
}
