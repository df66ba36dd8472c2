/*
 * Abstract base that fills the content area with a TemplateWebView, sets the template base path to
 * the app's sdcard path plus "/", then calls the subclass's initActivity. Exceptions from
 * initActivity are reported instead of crashing onCreate: socket timeouts through a close alert,
 * others as a hint with the message.
 */
package com.sylaza.mobile.frame.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.frame.template.TemplateManager;
import com.sylaza.mobile.frame.template.TemplateWebView;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.ui.helper.LayoutHelper;
import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.util.Messages;

import java.net.SocketTimeoutException;

public abstract class TemplateActionBarActivity extends WadeActionBarActivity {
	
	/**
	 * Created in createContentView and returned by getCurrentWebView; null until the content view
	 * is built.
	 */
	protected TemplateWebView templateWebView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initActivity so template lookups made by subclasses resolve against this
		// path.
		initBasePath();
		try {
			initActivity();
		} catch (Exception e) {
			this.error(e);
		}
	}
	
	@Override
	protected ViewGroup createContentView() {
		ViewGroup mainLayout = LayoutHelper.createLinearLayout(TemplateActionBarActivity.this);
		templateWebView = new TemplateWebView(TemplateActionBarActivity.this);
		templateWebView.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
		mainLayout.addView(templateWebView);
		return mainLayout;
	}
	
	@Override
	public TemplateWebView getCurrentWebView() {
		return templateWebView;
	}
	
	protected abstract void initActivity() throws Exception;
	
	protected void initBasePath() {
		String basePath = MobileAppInfo.getSdcardAppPath(this);
		TemplateManager.initBasePath(basePath + "/");
	}
	
	protected void error(Exception e) {
		if (e instanceof SocketTimeoutException) {
			getWadeMobileClient().alert(Messages.CONN_SERVER_FAILED, "close", new Object[]{false});
		} else {
			HintHelper.alert(TemplateActionBarActivity.this, e.getMessage());
			e.printStackTrace();
		}
	}

}
