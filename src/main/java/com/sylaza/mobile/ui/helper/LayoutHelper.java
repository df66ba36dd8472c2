/*
 * Builds two ready-to-use containers, a vertical LinearLayout or a FrameLayout, each given the
 * fill layout params that ConstantParams returns for its own LayoutParams class; the class itself
 * cannot be instantiated.
 */
package com.sylaza.mobile.ui.helper;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.ui.layout.ConstantParams;

/**
 * @description 创建布局工具类
 * 				用于创建几种常用的布局
 */
public class LayoutHelper {

	/**
	 * Throws MobileException even if reached through reflection, so only the static factories are
	 * usable.
	 */
	private LayoutHelper() {
		throw new MobileException("LayoutHelper is a helper class,can't be initated");
	}
	
	/**
	 * 创建纵向填充的线性布局
	 * @param context
	 * @return 
	 */
	public static LinearLayout createLinearLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}
	
	public static FrameLayout createFrameLayout(Context context) {
		FrameLayout layout = new FrameLayout(context);
		layout.setLayoutParams(ConstantParams.getFillParams(FrameLayout.LayoutParams.class));
		return layout;
	}
	
}
