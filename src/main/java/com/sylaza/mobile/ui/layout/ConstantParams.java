package com.sylaza.mobile.ui.layout;

import android.view.ViewGroup;

import com.sylaza.mobile.common.MobileException;

/**
 * 常用布局参数
 */
public class ConstantParams {

	/**
	 * 构造指定类型的填充父容器的布局参数
	 */
	public static <T extends ViewGroup.LayoutParams> T getFillParams(Class<T> cls) {
		try {
			// Needs a public (int, int) constructor; a LayoutParams class without one fails, and
			// the failure is rethrown as MobileException.
			return cls.getConstructor(int.class, int.class).newInstance(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			throw new MobileException(e);
		}
	}

	/**
	 * 同 getFillParams，isNew 为 true 时总是新建（getFillParams 本就每次新建）
	 */
	public static <T extends ViewGroup.LayoutParams> T getFillParams(Class<T> cls, boolean isNew) {
		return getFillParams(cls);
	}

	/**
	 * 构造宽度填充父容器、高度自适应的布局参数
	 */
	public static <T extends ViewGroup.LayoutParams> T getWidthFillParams(Class<T> cls) {
		T params = getFillParams(cls);
		// Only the height changes; the width stays MATCH_PARENT.
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		return params;
	}
}
