/*
 * Maps page action names to plugin classes and methods read from the bundled mobile-action.xml and
 * invokes them by reflection. The XML is parsed once into a static map that all managers share;
 * each manager copies it and keeps its own plugin instances, created lazily and kept in creation
 * order. dispatch runs on the UI thread when called from the web view bridge, and a failure at any
 * step is logged and reported to the page's error function rather than thrown.
 */
package com.sylaza.mobile.frame.plugin;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.common.MobileLog;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.util.xml.MobileXML;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件管理：按随应用发布的 mobile-action.xml（action 的 name → class、method）把页面的调用分派给插件方法，
 * 插件实例按类缓存，每个宿主一份
 */
public class PluginManager {
	private static final String TAG = PluginManager.class.getSimpleName();
	public static final String ACTION_CONFIG = "mobile-action.xml";

	private static Map<String, Map<String, String>> configActions;

	/** 动作名 → {class, method} */
	Map<String, Map<String, String>> actions;
	private IWadeMobile wademobile;
	private Map<Class<?>, Plugin> plugins = new LinkedHashMap<Class<?>, Plugin>();

	public PluginManager(IWadeMobile wademobile) {
		this.wademobile = wademobile;
		// The copy lets one manager's action map change without touching the shared parsed map.
		this.actions = new HashMap<String, Map<String, String>>(loadActions());
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Map<String, String>> loadActions() {
		if (configActions == null) {
			configActions = new HashMap<String, Map<String, String>>();
			List<Map<String, String>> list = (List<Map<String, String>>) new MobileXML(ACTION_CONFIG).getConfig().get("action");
			if (list != null) {
				for (Map<String, String> action : list) {
					// Entries are keyed by name, so a duplicate name keeps the later entry; the
					// whole attribute map, name included, is stored.
					configActions.put(action.get("name"), action);
				}
			}
		}
		return configActions;
	}

	/**
	 * 取插件实例，没有则以 (IWadeMobile) 构造并缓存
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Plugin> T getPlugin(Class<T> cls) throws Exception {
		Plugin plugin = plugins.get(cls);
		if (plugin == null) {
			// A plugin needs a public constructor taking IWadeMobile; otherwise getConstructor
			// throws, and dispatch reports the error to the page.
			plugin = cls.getConstructor(IWadeMobile.class).newInstance(wademobile);
			plugins.put(cls, plugin);
		}
		return (T) plugin;
	}

	public synchronized List<Plugin> getPlugins() {
		// Returns a snapshot, so callers can iterate without holding the lock.
		return new ArrayList<Plugin>(plugins.values());
	}

	/**
	 * 分派页面的调用：param 为 JSON 数组文本；插件以 callback 回应页面；出错时以错误信息调用 error 函数
	 */
	@SuppressWarnings("unchecked")
	public void dispatch(String action, String param, String callback, String error) {
		try {
			Map<String, String> config = actions.get(action);
			if (config == null) {
				throw new MobileException("未定义的动作:" + action);
			}
			Class<? extends Plugin> cls = (Class<? extends Plugin>) Class.forName(config.get("class"));
			Plugin plugin = getPlugin(cls);
			// The target method must be public and take exactly one JSONArray; its return value is
			// discarded, so results reach the page only through callback.
			Method method = cls.getMethod(config.get("method"), JSONArray.class);
			// The callback name is set before the invoke, so a callback made synchronously inside
			// the method already sees it.
			plugin.setCallback(callback);
			// A null or empty param becomes an empty array; any other text must parse as a JSON
			// array, or the JSONException goes down the error path.
			method.invoke(plugin, new JSONArray(param == null || "".equals(param) ? "[]" : param));
		} catch (Throwable e) {
			if (e instanceof InvocationTargetException) {
				// Unwrapping the reflection wrapper lets the log and the page see the plugin's own
				// exception message.
				e = ((InvocationTargetException) e).getTargetException();
			}
			MobileLog.e(TAG, action + ":" + e.getMessage(), e);
			if (error != null && !"".equals(error)) {
				// String.valueOf turns a null message into the text "null" rather than passing
				// null to script.
				wademobile.getCurrentWebView().executeJs(Plugin.script(error, String.valueOf(e.getMessage())));
			}
		}
	}
}
