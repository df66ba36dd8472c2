/*
 * Adds to WadeActionBarActivity a FlipperLayout field for subclasses to fill and an error handler
 * that logs the exception and shows its message in an alert; TemplateMainActivity overrides that
 * handler.
 */
package com.sylaza.mobile.frame;

import com.sylaza.mobile.common.MobileLog;
import com.sylaza.mobile.frame.activity.WadeActionBarActivity;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.ui.view.FlipperLayout;

/**
 * 框架的宿主 Activity：WadeActionBarActivity 加上切换布局与异常提示
 */
public abstract class WadeMobileActivity extends WadeActionBarActivity {

	protected FlipperLayout flipperLayout;

	public FlipperLayout getFlipperLayout() {
		return flipperLayout;
	}

	protected void error(Exception e) {
		MobileLog.e(TAG, e.getMessage(), e);
		HintHelper.alert(this, e.getMessage());
	}
}
