package com.sylaza.mobile.func;

import com.sylaza.mobile.common.MobileLog;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.util.http.HttpTool;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * 网络插件：向应用服务端（配置项 request_url）以 POST action=动作名&data=参数JSON 请求数据，返回应答文本
 */
public class MobileNetWork extends Plugin {

	public MobileNetWork(IWadeMobile wademobile) {
		super(wademobile);
	}

	/**
	 * 页面调用：第0项为动作名，第1项为参数（JSON 对象）；在后台线程请求，应答文本交回页面回调
	 */
	public void dataRequest(JSONArray param) throws Exception {
		final String action = param.getString(0);
		final IData data = param.isNull(1) ? new DataMap() : new DataMap(param.getJSONObject(1));
		new Thread(new Runnable() {
			public void run() {
				try {
					callback(dataRequest(action, data));
				} catch (Exception e) {
					MobileLog.e(TAG, action + ":" + e.getMessage(), e);
				}
			}
		}).start();
	}

	public String dataRequest(String action, IData param) throws Exception {
		String encode = MobileConfig.getInstance().getEncode();
		String postData = "action=" + URLEncoder.encode(action, encode) + "&data="
				+ URLEncoder.encode(param == null ? "{}" : param.toString(), encode);
		return HttpTool.httpRequest(MobileConfig.getInstance().getRequestUrl(), postData, "POST");
	}
}
