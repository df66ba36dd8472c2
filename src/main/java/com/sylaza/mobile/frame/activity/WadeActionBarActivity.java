/*
 * An abstract base activity that shows one web view filling a linear layout and passes lifecycle,
 * key and activity-result events to helper objects. onCreate reads the keepRunning launch flag,
 * builds the plugin manager and helpers, styles the window, installs the content view, then styles
 * the web view. Subclasses may override these protected steps, but the order matters because later
 * steps read fields that earlier steps set. A plugin that starts another activity through this
 * class is held here and is handed the next result once.
 */
package com.sylaza.mobile.frame.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sylaza.mobile.frame.IActivityOverload;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.IWadeMobileClient;
import com.sylaza.mobile.frame.IWebviewSetting;
import com.sylaza.mobile.frame.WadeWebView;
import com.sylaza.mobile.frame.impl.ActivityOverload;
import com.sylaza.mobile.frame.impl.WadeMobileClient;
import com.sylaza.mobile.frame.impl.WebviewSetting;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.frame.plugin.PluginManager;
import com.sylaza.mobile.helper.BundleHelper;
import com.sylaza.mobile.ui.actionbarsherlock.app.SherlockFragmentActivity;
import com.sylaza.mobile.ui.helper.LayoutHelper;
import com.sylaza.mobile.ui.layout.ConstantParams;

public abstract class WadeActionBarActivity extends SherlockFragmentActivity
		implements IWadeMobile {
	/**
	 * Uses the runtime class, so each subclass gets its own simple name.
	 */
	protected final String TAG = getClass().getSimpleName();

	protected PluginManager pluginManager;
	protected Plugin pluginCallback;
	protected IWadeMobileClient wadeMobileClient;
	protected WadeWebView wadeWebView;
	protected IActivityOverload activityOverload;
	protected IWebviewSetting webviewSetting;
	protected ViewGroup mainLayout;
	/**
	 * Read from the launch bundle in handleActivityParameters, defaulting to true when the key is
	 * absent.
	 */
	protected boolean keepRunning;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleActivityParameters();
		// Must come before settingWindowStyle, which reads the wadeMobileClient set here.
		initialize();
		settingWindowStyle(getWindow());
		mainLayout = createContentView();
		// Uses the superclass setContentView, so any setContentView override in this class or its
		// subclasses is not called here.
		super.setContentView(mainLayout);
		// The web view exists only if createContentView created one; setWebViewStyle skips null,
		// so an override may return a layout without one.
		setWebViewStyle(this.getCurrentWebView());
	}
	
	protected void initialize(){
		pluginManager = new PluginManager(this);
		activityOverload = new ActivityOverload(this);
		webviewSetting = new WebviewSetting(this);
		wadeMobileClient = new WadeMobileClient(this);
	}
	
	protected void handleActivityParameters(){
		BundleHelper helper = new BundleHelper(this);
		keepRunning = helper.getBooleanProperty("keepRunning", true);
	}

	protected ViewGroup createContentView() {
		mainLayout = LayoutHelper.createLinearLayout(this);
		wadeWebView = new WadeWebView(this);
		wadeWebView.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
		mainLayout.addView(wadeWebView);
		return mainLayout;
	}
	
	protected void settingWindowStyle(Window window) {
		getWadeMobileClient().settingWindowStyle(window);
	}

	protected void setWebViewStyle(WebView webView) {
		if (webView != null) {
			webviewSetting.setWebViewStyle(webView);
		}
	}
	
	public Activity getActivity(){
		return this;
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public WadeWebView getCurrentWebView() {
		return wadeWebView;
	}

	@Override
	public ViewGroup getMainLayout() {
		return mainLayout;
	}

	@Override
	public IWadeMobileClient getWadeMobileClient() {
		return wadeMobileClient;
	}

	/**
	 * Only one pending plugin is kept; a second call before a result arrives replaces the first.
	 */
	public void startActivityForResult(Plugin command, Intent intent,
			int requestCode) {
		this.pluginCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean getKeepRunning() {
		return this.keepRunning;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The pending plugin gets the result whatever the request code, then is cleared so it is
		// called at most once.
		if(pluginCallback != null){
			pluginCallback.onActivityResult(requestCode, resultCode, intent);
			this.pluginCallback = null;
		}
    }

	/**
	 * 捕捉keycode, 如果得到处理， return true
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean hasBeenProcessed = activityOverload.onKeyDown(keyCode, event);
		// The helper gets the key first; default handling runs only when it reports the key
		// unhandled.
		return hasBeenProcessed ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityOverload.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityOverload.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityOverload.onDestroy();
	}
}
