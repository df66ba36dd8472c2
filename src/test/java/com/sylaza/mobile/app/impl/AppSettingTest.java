/*
 * Checks that AppSetting's animation flag defaults to true, stays false in a new instance after
 * setAnimation(false), and is read back on construction from the APP_SETTING preferences, where
 * IS_ANIMATION is stored as a string.
 */
package com.sylaza.mobile.app.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {

	@Test
	public void animationSwitchIsSavedAndRestoredOnInit() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(true, new AppSetting(app).isAnimation());
		new AppSetting(app).setAnimation(false);
		assertEquals(false, new AppSetting(app).isAnimation());
		// The preference is written directly and committed, so the next instance must load "true"
		// from storage rather than from an earlier instance.
		app.getSharedPreferences("APP_SETTING", 0).edit().putString("IS_ANIMATION", "true").commit();
		assertEquals(true, new AppSetting(app).isAnimation());
	}
}
