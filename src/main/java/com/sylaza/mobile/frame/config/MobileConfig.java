/*
 * Reads name/value pairs from the bundled mobileconfig.xml once, on the first getInstance call,
 * and serves them by name; each accessor reads one fixed key through getConfigValue. getInstance
 * is synchronized, so concurrent first calls still build one instance.
 */
package com.sylaza.mobile.frame.config;

import com.sylaza.mobile.util.xml.MobileXML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用配置：随应用发布的 mobileconfig.xml 中的 &lt;config name="" value=""/&gt;
 */
public class MobileConfig {

	public static final String CONFIG_FILE = "mobileconfig.xml";

	private static MobileConfig instance;

	private Map<String, String> values = new HashMap<String, String>();

	@SuppressWarnings("unchecked")
	private MobileConfig() {
		// When the file has no config elements, the map stays empty and every lookup returns null.
		List<Map<String, String>> list = (List<Map<String, String>>) new MobileXML(CONFIG_FILE).getConfig().get("config");
		if (list != null) {
			for (Map<String, String> item : list) {
				// If a name is repeated, the last value read is kept.
				values.put(item.get("name"), item.get("value"));
			}
		}
	}

	public static synchronized MobileConfig getInstance() {
		if (instance == null) {
			instance = new MobileConfig();
		}
		return instance;
	}

	public String getConfigValue(String name) {
		return values.get(name);
	}

	public String getEncode() {
		return getConfigValue("encode");
	}

	public String getRequestUrl() {
		return getConfigValue("request_url");
	}

	public String getUpdateUrl() {
		return getConfigValue("update_url");
	}

	public String getRemoteUrl() {
		return getConfigValue("remote_url");
	}

	public String getAppPath() {
		return getConfigValue("app_path");
	}

	public boolean isForceUpdate() {
		// parseBoolean returns true only for "true", ignoring case, so a missing force_update
		// reads as false.
		return Boolean.parseBoolean(getConfigValue("force_update"));
	}
}
