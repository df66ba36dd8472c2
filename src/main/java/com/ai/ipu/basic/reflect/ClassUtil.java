/*
 * Checks by reflection whether a class declares any field without the final modifier, or whether
 * an interface it directly implements does, or whether its superclass chain does. checkExistField
 * walks up the hierarchy and uses isExistField to inspect one class's own declared fields at each
 * step.
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 
 * 用于静态化类的检查和验证
 *
 */
public class ClassUtil {
	
	// final字符串的常量定义
	private static String FINAL = "final";
	
	/**
	 * 判断Class中是否存在非final的字段
	 * 
	 * @param clazz
	 * @return
	 */
	public static boolean checkExistField(Class<?> clazz) {
		boolean flag = true;
		if (!isExistField(clazz)) {
			Class<?>[] classes = clazz.getInterfaces();
			for (Class<?> intClass : classes) {
				if (isExistField(intClass)) {
					return flag;
				}
			}
			// Recursion climbs one superclass at a time, so each ancestor's interfaces are checked
			// too; it stops when getSuperclass is null, for example at Object.
			if (clazz.getSuperclass() != null) {
				if (checkExistField(clazz.getSuperclass())) {
					return flag;
				}
			}
			flag = false;
		}
		
		return flag;
	}

	/**
	 * 判断Class中是否存在非final的字段
	 * 
	 * @param clazz
	 * @return
	 */
	public static boolean isExistField(Class<?> clazz) {
		Field fields[] = clazz.getDeclaredFields();

		boolean flag = false;
		for (Field field : fields) {
			String modifier = Modifier.toString(field.getModifiers());
			// Modifier.toString gives space-separated keywords such as "private static final", so
			// a substring test finds final.
			if (!modifier.contains(FINAL)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

}
