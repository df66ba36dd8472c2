package com.sylaza.mobile.ui.util;

import android.content.ContextWrapper;

import com.sylaza.mobile.util.res.ResUtil;

/**
 * 界面工具
 */
public class UiTool {

	/** 按类型与名称取资源id，同 ResUtil.getR */
	public static int getR(ContextWrapper context, String cls, String name) {
		return ResUtil.getR(context, cls, name);
	}
}
