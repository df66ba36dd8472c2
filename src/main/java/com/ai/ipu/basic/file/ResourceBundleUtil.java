/*
 * Fills a class's public static fields from a ResourceBundle, trying four spellings of each field
 * name as the key.
 */
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.util.IpuLog;

import java.lang.reflect.Field;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 资源文件工具
 */
public class ResourceBundleUtil {

	/**
	 * 读取配置文件到一个类中
	 *
	 * @param resourceName
	 *            配置文件
	 * @param clazz
	 *            存储类
	 * @throws Exception
	 */
	public static void initialize(String resourceName, Class<?> clazz) throws Exception {
		// A missing bundle throws here, outside the try, so it is not logged.
		ResourceBundle res = ResourceBundle.getBundle(resourceName);
		try {
			Field[] fields = clazz.getFields();
			String tmp = null;
			for (int i = 0, len = fields.length; i < len; i++) {
				try {
					// For a field HOST_NAME the keys tried are HOST_NAME, HOST.NAME, host_name,
					// then host.name; the first key found wins.
					tmp = res.getString(fields[i].getName());
				} catch (MissingResourceException e) {
				}
				if (tmp == null) {
					try {
						tmp = res.getString(fields[i].getName().replace("_", "."));
					} catch (MissingResourceException e) {
					}
				}
				if (tmp == null) {
					try {
						tmp = res.getString(fields[i].getName().toLowerCase());
					} catch (MissingResourceException e) {
					}
				}
				if (tmp == null) {
					try {
						tmp = res.getString(fields[i].getName().toLowerCase().replace("_", "."));
					} catch (MissingResourceException e) {
					}
				}
				// The value is trimmed, or null if no key matched. A non-String or instance field
				// makes set throw, which is logged and rethrown.
				fields[i].set(clazz, tmp != null ? tmp.trim() : tmp);
				// Resetting keeps one field's value from carrying over to the next field.
				tmp = null;
			}

		} catch (Exception e) {
			IpuLog.error("ResourceBundleUtil error:", e);
			throw e;
		}
	}

}
