/*
 * Treats null and whitespace-only strings as empty.
 */
package com.renletro.util;

public final class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
