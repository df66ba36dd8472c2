/*
 * Main screen of the app, built on the template activity. Before the framework starts, it wipes
 * the WebView and app data directories once per app version, tracking this in shared preferences.
 * On a first launch without WiFi it asks before letting resources download. The back key exits
 * from the login pages on a double press and asks for confirmation on the main pages. getVersion
 * fetches and caches the server's version data, which updateClient later reads to offer an update.
 */
package com.ai.wosale.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ai.ipu.CustomSimpleUpdate;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.sylaza.mobile.R;
import com.sylaza.mobile.app.AppRecord;
import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.app.MobileOperation;
import com.sylaza.mobile.app.MobileUtil;
import com.sylaza.mobile.frame.activity.TemplateMainActivity;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.helper.SharedPrefHelper;
import com.sylaza.mobile.ui.comp.dialog.ConfirmBlockDialog;
import com.sylaza.mobile.ui.comp.dialog.ConfirmDialog;
import com.sylaza.mobile.ui.view.FlipperLayout;
import com.sylaza.mobile.util.Messages;
import com.sylaza.mobile.util.http.HttpTool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 主类
 */
public class MainActivity extends TemplateMainActivity {
	private String isForceUpdate;
	private IData remoteVersions;
	/**
	 * Set by the first back press on a login page and cleared 2.5 seconds later; a second press
	 * while it is set ends the process.
	 */
	private boolean is2CallBack = false;//是否第二次点击返回键调用

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//加载主题
		setTheme(R.style.AppTheme);
		//清除缓存
		try {
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			SharedPrefHelper spIlp = new SharedPrefHelper(cw);
			String newVersionName = MobileAppInfo.getInstance(this)
					.getVersionName();
			String oldVersionName = spIlp.get("APP_RECORD",
					"WEBVIEW_CLEAN_VERSION", "");
			// A stored version that differs from the current one, including none stored yet,
			// triggers the wipe and then records the current version, so the wipe runs once per
			// installed version.
			if (oldVersionName.equals(newVersionName)) {
				// 已经清理过缓存
			} else {
				cleanWebview(cw);
	    		spIlp.put("APP_RECORD",
	    				"WEBVIEW_CLEAN_VERSION", newVersionName);
			}
		} catch (Exception e) {
			// If the wipe throws, the version is not recorded, so the wipe is tried again on the
			// next launch; startup carries on either way.
			this.error(e);
		}
		// On first launch without WiFi, the user must confirm the resource download. If they
		// refuse, the app's process is ended.
		if(AppRecord.isFirst(this) && !MobileUtil.checkWifiActive(this)) {
			ConfirmBlockDialog dialog = new ConfirmBlockDialog(this,
					"下载提醒", "即将下载应用资源，连接WiFi将为您节省流量，是否继续下载？");
			dialog.show();
			if(dialog.getResult() == ConfirmBlockDialog.Result.OK) {
				// The superclass framework setup runs only when the user accepts; on refusal the
				// process is killed without it.
				super.onCreate(savedInstanceState);
			} else {
				// 杀死后台进程
				Context context = this.getApplicationContext();
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.killBackgroundProcesses(context.getPackageName());
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FlipperLayout flipperLayout = getFlipperLayout();
			if (flipperLayout != null) {
				Object viewTag = flipperLayout.getCurrView().getTag();
				Log.d("viewTag", "viewTag: " + viewTag.toString());
				// 在登录页面连按两次返回键退出程序
				if ("Login".equals(viewTag) || "UserPhoneLogin".equals(viewTag)) {
					// The first press only arms the flag and shows a hint; the posted runnable
					// disarms it after 2500 ms.
					if(!is2CallBack){
						is2CallBack = true;
						Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								is2CallBack = false;
							}
						}, 2500);
					}else{
				        android.os.Process.killProcess(android.os.Process.myPid());    //获取PID 
				    }
					
					return true;
				} else if ("Main".equals(viewTag) || "AblePerson".equals(viewTag)) {
					// 当在Main页面按返回键时弹出确认关闭的对话框
					getWadeMobileClient().shutdownByConfirm(
							Messages.CONFIRM_CLOSE);
					return true;
				}
				// Back is consumed on every other page while the flipper exists, so it never
				// reaches default handling there.
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 清除缓存
	 */
	private void cleanWebview(Context context) {
		// The app's data directory (/data/data/<package> for the device owner).
		String rootPath = context.getApplicationInfo().dataDir;
		// 清空/data/data/包名/app_database
		deleteFile(new File(rootPath + "/app_database"));
		// 清空/data/data/包名/app_webview
		deleteFile(new File(rootPath + "/app_webview"));
		// 清空/data/data/包名/databases
		deleteFile(new File(rootPath + "/databases"));
		// 清空/data/data/包名/files
		deleteFile(new File(rootPath + "/files"));
	}

	/**
	 * 递归删除文件或目录
	 * 
	 * @param file
	 */
	private void deleteFile(File file) {
		// Children are removed before their directory because File.delete fails on a non-empty
		// directory; a null or empty listFiles result leads straight to deleting the directory
		// itself.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files != null && files.length != 0) {
					for (File temp : files) {
						deleteFile(temp);
					}
					file.delete();
				} else {
					file.delete();
				}
			}
		}
	}
	
	@Override
	protected IData getVersion() throws Exception {
		// Posts action=getVersion, URL-encoded with the configured charset, to the request URL and
		// parses the reply into a DataMap.
		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("action", "getVersion");
		String encode = MobileConfig.getInstance().getEncode();
		String postData = HttpTool.urlEncode(HttpTool.toQueryString(postParam),
				encode);
		String responceData = HttpTool.httpRequest(MobileConfig.getInstance()
				.getRequestUrl(), postData, "POST");
		IData versions = new DataMap(responceData);
		// Kept so updateClient can read clientVersion and isForceUpdate; updateClient needs this
		// call to have run first.
		this.remoteVersions = versions;
		return versions;
	}

	@Override
	protected void updateClient() {
		String clientVersion = this.remoteVersions.getString("clientVersion");
		isForceUpdate = this.remoteVersions.getString("isForceUpdate");                                                       
		ConfirmDialog confirmDialog = new ConfirmDialog(this, "版本更新",
				"客户端发现新版本,是否更新") {
			
			protected void okEvent() {
				super.okEvent();
				String updateUrl = MobileConfig.getInstance().getUpdateUrl();
				CustomSimpleUpdate simpleUpdate = new CustomSimpleUpdate(MainActivity.this, updateUrl, MobileConfig.getInstance().getAppPath());
				simpleUpdate.update();
			}

			protected void cancelEvent() {
				super.cancelEvent();
				// Only the exact string true makes a refusal exit the app; any other value, or
				// none, leaves the app running.
				if ("true".equals(isForceUpdate)) {
					MobileOperation.exitApp();
				}
			}
		};
		confirmDialog.show();
		
	}

}
