package com.sylaza.mobile.ui.util;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;

import com.sylaza.mobile.util.res.ResUtil;

/**
 * 界面工具
 */
public class UiTool {

	/** 按类型与名称取资源id，同 ResUtil.getR */
	public static int getR(ContextWrapper context, String cls, String name) {
		return ResUtil.getR(context, cls, name);
	}

	/** 屏幕宽度（像素） */
	public static int getScreenWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	/** 屏幕高度（像素） */
	public static int getScreenHeight(Activity activity) {
		return getDisplayMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the display's app area, which may exclude system decoration and
		// differ from the physical screen size.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
