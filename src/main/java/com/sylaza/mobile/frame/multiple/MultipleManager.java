/*
 * The current application identifier is private and has no setter, so it keeps its initial value.
 */
package com.sylaza.mobile.frame.multiple;

/**
 * 多应用管理
 */
public class MultipleManager {

	private static String currAppId = "";

	/** 当前应用标识；单应用时为 "" */
	public static String getCurrAppId() {
		return currAppId;
	}
}
