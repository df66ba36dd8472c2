/*
 * Downloads an update APK on a worker thread while a horizontal progress dialog tracks the bytes
 * received. When the download ends it either shows a hint and opens the saved file with the
 * package installer or shows the error text. The download callbacks and the error handler post
 * every dialog change to a main-looper Handler instead of touching the UI directly.
 */
package com.ai.ipu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.common.MobileThread;
import com.sylaza.mobile.ui.build.dialog.progressdialog.SimpleProgressDialog;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.util.Messages;
import com.sylaza.mobile.util.http.HttpTool;

import java.io.File;

/**
 * 客户端更新：从更新地址下载安装包到 SD卡/appPath，显示下载进度，完成后发出安装请求
 */
public class CustomSimpleUpdate {

	private Activity context;
	private String updateUrl;
	private String appPath;
	private SimpleProgressDialog progressDialog;
	/**
	 * Bound to the main looper so that callbacks from the download thread can update the dialog.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Running byte total, summed from each downloading callback's count and shown as the dialog's
	 * progress; it starts at zero when the object is created.
	 */
	private int downloadSize = 0;

	public CustomSimpleUpdate(Activity context, String updateUrl, String appPath) {
		this.context = context;
		this.updateUrl = updateUrl;
		this.appPath = appPath;
	}

	public void update() {
		progressDialog = new SimpleProgressDialog(context);
		progressDialog.setTitle(Messages.DOWNLOAD_RES);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.build().show();
		// Target path is <sdcard>/<appPath>/<appName>.apk, e.g. appPath "app" and app name "Demo"
		// give .../app/Demo.apk.
		final String fileName = MobileAppInfo.getSdcardPath() + File.separator + appPath + File.separator
				+ MobileAppInfo.getInstance(context).getAppName() + ".apk";
		new MobileThread(CustomSimpleUpdate.class.getName()) {
			@Override
			protected void execute() throws Exception {
				HttpTool.httpDownload(updateUrl, fileName, 5000, new HttpTool.DownloadOper() {
					public void startDownload(final int fileSize) {
						handler.post(new Runnable() {
							public void run() {
								// The maximum is the file size reported at start, so the progress
								// value reads as bytes downloaded.
								progressDialog.getProgressDialog().setMax(fileSize);
							}
						});
					}

					public void downloading(int fileSize, int count) {
						// count is added to the total, and the sum is copied to a final local
						// because the posted Runnable may run after later callbacks have changed
						// the field.
						downloadSize += count;
						final int size = downloadSize;
						handler.post(new Runnable() {
							public void run() {
								progressDialog.getProgressDialog().setProgress(size);
							}
						});
					}

					public void endDownload(final boolean flag, final String response) {
						handler.post(new Runnable() {
							public void run() {
								progressDialog.getProgressDialog().dismiss();
								if (flag) {
									HintHelper.tip(context, Messages.INSTALL_APK);
									// On success response is used as the path of the saved file;
									// on failure it is shown as the message.
									installAPK(new File(response));
								} else {
									HintHelper.alert(context, response);
								}
							}
						});
					}
				});
			}

			// Exceptions thrown from execute end up here: the dialog is dismissed and the
			// exception message is shown.
			@Override
			protected void error(final Exception e) {
				handler.post(new Runnable() {
					public void run() {
						progressDialog.getProgressDialog().dismiss();
						HintHelper.alert(context, e.getMessage());
					}
				});
			}
		}.start();
	}

	private void installAPK(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes this view intent open the package installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
