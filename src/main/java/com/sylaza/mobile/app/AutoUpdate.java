/*
 * Drives an in-app APK update: a confirmation dialog, a background download of the new package to
 * external storage with a progress dialog, then handing the file to the system installer and
 * ending the app's process. Subclasses decide whether an already downloaded file is current
 * through checkApkVersion and record the version through storeApkVersion. The download thread
 * writes size fields and posts message codes to a Handler, and only that Handler updates the
 * progress bar. Confirming the dialog from update leads to executeUpdate, which shows the progress
 * dialog before the worker thread starts.
 */
package com.sylaza.mobile.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.sylaza.mobile.common.MobileThread;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.ui.build.dialog.progressdialog.SimpleProgressDialog;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.util.Messages;
import com.sylaza.mobile.util.http.HttpTool;

import java.io.File;
import java.util.List;

/**
 * APK自动更新
 *
 */
public abstract class AutoUpdate {
	private Activity context;
	private SimpleProgressDialog progressDialog;

	/**
	 * Name of the app's process, captured at construction and matched by killProcess.
	 */
	private String processName;

	private String appName;

	private int fileSize;

	private int downloadSize = 0;

	/**
	 * Last whole percentage posted, so the handler is messaged only when the percentage changes.
	 */
	private int lastProgress = 0;

	public AutoUpdate(Activity context) {
		this.context = context;
		appName = MobileAppInfo.getInstance(this.context).getAppName();
		processName = MobileAppInfo.getInstance(this.context).getProcessName();
	}

	/**
	 * 启动自动更新
	 */
	public void update() {
		MobileConfig config = MobileConfig.getInstance();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Messages.UPDATE_APK);
		dialog.setMessage(Messages.FOUND_NEW_VERSION);
		dialog.setCancelable(false);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				executeUpdate();
			}
		});

		// A cancel button is offered only when the configuration does not force the update;
		// otherwise the non-cancelable dialog leaves OK as the only choice.
		if (!config.isForceUpdate()) {
			dialog.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
		}
		dialog.create();
		dialog.show();
	}

	private void executeUpdate() {
		// The progress dialog must exist before the worker starts, because the download callbacks
		// and the handler both use progressDialog.
		createProgressDialog();
		new MobileThread(AutoUpdate.class.toString()) {

			@Override
			protected void execute() throws Exception {
				if (!downloadAPK()) {
					AutoUpdate.this.finish();
				}
			}

			@Override
			protected void error(Exception e) {
				HintHelper.alert(AutoUpdate.this.context, e.getMessage());
			}
		}.start();
	}

	/**
	 * 初始化进度条
	 */
	private void createProgressDialog() {
		progressDialog = new SimpleProgressDialog(context);
		progressDialog.setTitle(Messages.DOWNLOAD_RES);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.getProgressDialog().getWindow().setGravity(Gravity.CENTER);
		progressDialog.build().show();
	}

	private void sendMsg(Handler h, int flag) {
		h.sendEmptyMessage(flag);
	}

	/**
	 * 更新处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// Code 0 is sent once the size is known: the maximum becomes the file size in
					// bytes and progress is whatever has been counted so far.
					progressDialog.getProgressDialog().setMax(fileSize);
					progressDialog.getProgressDialog().setProgress(downloadSize);
					break;
				case 1:
					progressDialog.getProgressDialog().setProgress(downloadSize);
					break;
				case -1:
					String error = msg.getData().getString("error");
					HintHelper.tip(context, error);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 下载安装文件
	 *
	 * @throws Exception
	 */
	private boolean downloadAPK() throws Exception {
		String updateUrl = MobileConfig.getInstance().getUpdateUrl();
		if (updateUrl == null) {
			new RuntimeException(Messages.UPDATE_CONFIG_URL);
		}
		// The package is stored as the app name plus .apk under the sdcard path; installAPK builds
		// the same path again, so the two must stay in step.
		String fileName = MobileAppInfo.getSdcardPath() + File.separator
				+ appName + ".apk";
		File file = new File(fileName);

		// A file already on disk is reused only when the subclass confirms its version, which
		// skips the download; otherwise it is downloaded again to the same path.
		if (file.exists() && checkApkVersion()) {
			progressDialog.getProgressDialog().dismiss();
			installAPK();
			killProcess();
		} else {
			HttpTool.httpDownload(updateUrl, fileName, 5000, new HttpTool.DownloadOper() {
				public void startDownload(int fileSize) {
					AutoUpdate.this.fileSize = fileSize;
					sendMsg(handler, 0);
				}
				public void downloading(int fileSize, int count) {
					downloadSize = downloadSize + count;
					// Whole percent so far; for example, 500 of 1000 bytes gives 50. Each change
					// posts code 1 and pauses the download thread for 30 ms, so at most about 100
					// pauses, roughly 3 seconds in all.
					int result = downloadSize * 100 / fileSize;
					if (lastProgress != result) {
						sendMsg(handler, 1);
						lastProgress = result;
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void endDownload(boolean flag, String response) {
					progressDialog.getProgressDialog().dismiss();
					if (flag) {
						// 提示安装
						HintHelper.tip(context, Messages.INSTALL_APK);
						// The installer is launched before the version is stored and the process
						// is killed, so the system installer takes over once this process ends.
						installAPK();
						// 存储apk版本号
						storeApkVersion();
						killProcess();
					} else {
						// A failure sends code -1 with the response under the error key, which the
						// handler shows as a tip.
						Message msg = handler.obtainMessage(-1);
						msg.getData().putString("error", response);
						handler.sendMessage(msg);
						AutoUpdate.this.finish();
					}
				}
			});
		}
		return true;
	}

	/**
	 * 关闭进程
	 */
	private void killProcess() {
		// Kills every running process whose name equals the one captured at construction.
		ActivityManager activityMan = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> process = activityMan.getRunningAppProcesses();
		int len = process.size();
		for (int i = 0; i < len; i++) {
			if (process.get(i).processName.equals(processName)) {
				android.os.Process.killProcess(process.get(i).pid);
			}
		}
	}

	/**
	 * 安装apk
	 */
	private void installAPK() {
		String fileName = MobileAppInfo.getSdcardPath() + File.separator
				+ appName + ".apk";
		// An ACTION_VIEW intent with the package-archive MIME type opens the system installer on
		// the file URI.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 中断线程
	 */
	public void finish() {
		// 中断线本程
		Thread.currentThread().interrupt();
		// This interrupts whichever thread calls it, the UI thread from the cancel button or the
		// worker from execute, before closing the activity.
		context.finish();
	}

	/**
	 * 检查APK版本，如果待更新版本与当前版本相同，则不进行下载操作
	 *
	 * @throws Exception
	 */
	public abstract boolean checkApkVersion() throws Exception;

	/**
	 * 存储apk版本号
	 */
	public abstract void storeApkVersion();

}
