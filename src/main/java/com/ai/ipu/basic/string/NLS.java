/*
 * Fills the public fields of a class from a ResourceBundle for the default locale, using each
 * field's name as the bundle key.
 */
package com.ai.ipu.basic.string;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * 消息处理
 */
public class NLS {

	/**
	 * 加载属性值生成到对应的变量中
	 * 
	 * @param bundleName 属性文件的名称
	 * @param className 定义属性常量的类名
	 */
	public static void initializeMessages(String bundleName, String className) { 
		// 声明一个默认属性值的容器
		ResourceBundle messages = ResourceBundle.getBundle(bundleName, Locale.getDefault());

		try {
			// 根据属性类型获取属性常量定义信息
			Class<?> _class = Class.forName(className);
			// 获取类中定义好的属性
			Field[] strFields = _class.getFields();
			// 遍历每个属性，根据属性名称从属性文件中获取属性信息
			for (int i = 0, len = strFields.length; i < len; i++) {
				// The value starts as null for every field, so a key missing from the bundle sets
				// that field to null.
				String value = null;
				try {
					// 获取一个属性配置
					value = messages.getString(strFields[i].getName());
				} catch (MissingResourceException e) {
				}
				// 为属性设置最终内容
				strFields[i].set(_class, value);
			}
		} catch (Exception exception) {
			// Any failure is printed and ends the loop, and the remaining fields keep their old
			// values; a missing bundle is thrown from getBundle, outside this try.
			exception.printStackTrace();
		}

	}

}
