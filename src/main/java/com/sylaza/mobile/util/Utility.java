package com.sylaza.mobile.util;

import com.sylaza.mobile.common.MobileException;

/**
 * 通用工具
 */
public class Utility {

	/** 以信息抛出框架异常 */
	public static void error(String message) {
		// Always throws, so control never returns to the caller.
		throw new MobileException(message);
	}
}
