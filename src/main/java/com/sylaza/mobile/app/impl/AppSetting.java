/*
 * Keeps the app-wide animation switch in step with a stored preference. On first creation it reads
 * the APP_SETTING group through SharedPrefHelper, defaulting to on when no value exists, and
 * pushes the result into AnimationManager. Later changes go through setAnimation, which flips the
 * switch and saves the new value; reads come straight from AnimationManager.
 */
package com.sylaza.mobile.app.impl;

import android.content.ContextWrapper;

import com.sylaza.mobile.app.IAppSetting;
import com.sylaza.mobile.helper.SharedPrefHelper;
import com.sylaza.mobile.ui.anim.AnimationManager;

import java.util.Map;

/**
 *
 * <p>Title: AppSetting.java</p>
 * <p>Description: MobileApp设置实现类</p>
 */
public class AppSetting implements IAppSetting {

	private final String APP_SETTING = "APP_SETTING";
	private final String IS_ANIMATION = "IS_ANIMATION";

	private static IAppSetting appSetting;

	private SharedPrefHelper sharedPrefHelper;

	protected AppSetting(ContextWrapper wrapper) {
		// The helper must exist before init runs, because init reads from it.
		this.sharedPrefHelper = new SharedPrefHelper(wrapper);
		init();
	}

	/**
	 *
	 * Description: 初始化配置信息
	 *
	 */
	protected void init() {
		Map<String, Object> data = sharedPrefHelper.getAll(APP_SETTING);
		if (data.get(IS_ANIMATION) == null) {
			data.put(IS_ANIMATION, true);
		}
		// Going through toString lets a stored Boolean or the string "true" turn animation on; any
		// other text turns it off.
		if (Boolean.parseBoolean(data.get(IS_ANIMATION).toString())) {
			AnimationManager.openSwitch();
		} else {
			AnimationManager.shutSwitch();
		}
	}

	/**
	 *
	 * Description: 获取应用程序配置对象
	 */
	public static IAppSetting getInstance(ContextWrapper wrapper) {
		if (appSetting == null) {
			synchronized (AppSetting.class) {
				appSetting = new AppSetting(wrapper);
			}
		}
		return appSetting;
	}

	public boolean isAnimation() {
		return AnimationManager.isAnimation();
	}

	public void setAnimation(boolean isAnimation) {
		if (isAnimation) {
			AnimationManager.openSwitch();
		} else {
			AnimationManager.shutSwitch();
		}
		// Saved after the switch changes, so the next init restores the same state.
		sharedPrefHelper.put(APP_SETTING, IS_ANIMATION, isAnimation);
	}

}
