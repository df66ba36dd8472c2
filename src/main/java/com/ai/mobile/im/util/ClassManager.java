/*
 * Creates an instance through the declared no-arg constructor, logging any failure through
 * PushUtility.error and returning null.
 */
package com.ai.mobile.im.util;

/**
 * 类实例化工具
 */
public class ClassManager {

	/** 用无参构造函数创建实例, 失败时抛出 PushException */
	public static <Type> Type createInstance(Class<Type> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			PushUtility.error(e);
			return null;
		}
	}
}
