/*
 * Carries out host UI actions for plugins and activities. execute posts a named action to the UI
 * thread and branches on its name. alert shows a non-cancelable dialog that can run an action
 * after OK, and openTemplate keeps one tagged template web view per page inside the flipper
 * layout.
 */
package com.sylaza.mobile.frame.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import com.sylaza.mobile.app.MobileOperation;
import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.IWadeMobileClient;
import com.sylaza.mobile.frame.IpuBasicApplication;
import com.sylaza.mobile.frame.template.TemplateWebView;
import com.sylaza.mobile.ui.comp.dialog.ConfirmDialog;
import com.sylaza.mobile.ui.view.FlipperLayout;

/**
 * 宿主的客户端操作。execute 的动作在 UI 线程执行：
 * setMemoryCache(key, value) 存入全局内存缓存；openTemplate(页面名, 数据, ...) 打开模板页面；close(是否确认) 关闭应用
 */
public class WadeMobileClient implements IWadeMobileClient {

	protected IWadeMobile wademobile;

	public WadeMobileClient(IWadeMobile wademobile) {
		this.wademobile = wademobile;
	}

	public void settingWindowStyle(Window window) {
		// requestFeature must be called before content is added to the window, or the platform
		// throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
	}

	public void shutdownByConfirm(String message) {
		new ConfirmDialog(wademobile.getActivity(), "提示", message) {
			@Override
			protected void okEvent() {
				super.okEvent();
				MobileOperation.exitApp();
			}
		}.show();
	}

	public void alert(String message, final String action, final Object[] params) {
		new AlertDialog.Builder(wademobile.getActivity()).setTitle("提示").setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// With a null action, OK only dismisses the dialog.
						if (action != null) {
							execute(action, params);
						}
					}
				}).show();
	}

	public void execute(final String action, final Object[] params) {
		wademobile.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if ("setMemoryCache".equals(action)) {
					// params[0] must be a String key; params[1] can be any object, including null,
					// and replaces any earlier value stored under that key.
					IpuBasicApplication.getInstance().getGlobalCacheMap().put((String) params[0], params[1]);
				} else if ("openTemplate".equals(action)) {
					// Page data is optional: with a single parameter, openTemplate receives null
					// and no data query is added.
					openTemplate((String) params[0], params.length > 1 ? (String) params[1] : null);
				} else if ("close".equals(action)) {
					// Only Boolean true asks for confirmation; null, empty params, false or the
					// string "true" exit at once.
					if (params != null && params.length > 0 && Boolean.TRUE.equals(params[0])) {
						shutdownByConfirm(com.sylaza.mobile.util.Messages.CONFIRM_CLOSE);
					} else {
						MobileOperation.exitApp();
					}
				} else {
					// When execute is called on the UI thread the runnable runs at once and this
					// exception reaches the caller; from other threads it is thrown on the UI
					// thread instead.
					throw new MobileException("不支持的操作:" + action);
				}
			}
		});
	}

	/**
	 * 在切换布局中打开模板页面：视图以页面名为标签，已有则复用
	 */
	protected void openTemplate(String pageName, String data) {
		FlipperLayout flipper = wademobile.getFlipperLayout();
		// Views are found by their tag, which holds the page name, so opening the same page again
		// reloads its existing view.
		TemplateWebView view = (TemplateWebView) flipper.findViewWithTag(pageName);
		if (view == null) {
			view = (TemplateWebView) wademobile.getCurrentWebView();
			// The current view is reused only while it has no tag, as with the activity's first
			// template view; otherwise a new view with the standard settings is added. For
			// example, opening home, then detail, then home again adds one view for detail and
			// then shows the first view again.
			if (view.getTag() != null) {
				view = new TemplateWebView(wademobile);
				new WebviewSetting(wademobile).setWebViewStyle(view);
				flipper.addView(view);
			}
			view.setTag(pageName);
		}
		view.loadTemplate(pageName, data);
		// showView gets the page name, which matches the tag set above.
		flipper.showView(pageName);
	}
}
