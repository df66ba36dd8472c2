package com.sylaza.mobile.util;

/**
 * 反射工具
 */
public class MobileRefleck {

	/** 读取类的静态属性 */
	public static Object getStaticProperty(String className, String fieldName) throws Exception {
		Class<?> cls = Class.forName(className);
		// Only public fields, including inherited ones; the object argument is ignored for static
		// fields.
		return cls.getField(fieldName).get(cls);
	}
}
