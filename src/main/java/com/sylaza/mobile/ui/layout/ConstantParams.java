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
			return cls.getConstructor(int.class, int.class).newInstance(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			throw new MobileException(e);
		}
	}
}
