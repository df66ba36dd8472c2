/*
 * Main activity of a template app: it builds a flipper layout holding one template web view, then
 * at start-up checks versions on a background thread. Depending on the result it updates the
 * client, downloads and unpacks a resource archive, or opens the configured home page. Background
 * work runs in MobileThread subclasses whose results and errors are posted back to the UI thread,
 * where checkVersion, openHomePage and the error handler run. initBasePath must run before any
 * template is opened, because TemplateManager builds template paths from the base path it sets.
 */
package com.sylaza.mobile.frame.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.common.MobileThread;
import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.multiple.MultipleAppRecord;
import com.sylaza.mobile.frame.template.TemplateManager;
import com.sylaza.mobile.frame.template.TemplateWebView;
import com.sylaza.mobile.ui.build.dialog.progressdialog.SimpleProgressDialog;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.ui.helper.LayoutHelper;
import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.ui.view.FlipperLayout;
import com.sylaza.mobile.util.Messages;
import com.sylaza.mobile.util.http.HttpTool;
import com.valvalio.common.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 模板应用的主 Activity：切换布局中放模板 WebView；启动时在后台线程查询版本，
 * 版本与本应用不同则 updateClient，否则资源版本有变时先下载应用资源，再打开首页模板（配置项 home_page）
 */
public abstract class TemplateMainActivity extends WadeMobileActivity {

	protected TemplateWebView templateWebView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the version thread starts, so the template base path is set before
		// openHomePage can be reached.
		initBasePath();
		new MobileThread(TemplateMainActivity.class.getName()) {
			@Override
			protected void execute() throws Exception {
				// getVersion runs on the background thread; the default returns null, which makes
				// checkVersion open the home page directly.
				final IData versions = getVersion();
				runOnUiThread(new Runnable() {
					public void run() {
						checkVersion(versions);
					}
				});
			}

			@Override
			protected void error(final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						TemplateMainActivity.this.error(e);
					}
				});
			}
		}.start();
	}

	@Override
	protected ViewGroup createContentView() {
		// The first template web view starts without a tag; WadeMobileClient.openTemplate claims
		// it for the first page it opens before it creates any more views.
		mainLayout = LayoutHelper.createLinearLayout(this);
		flipperLayout = new FlipperLayout(this);
		flipperLayout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
		templateWebView = new TemplateWebView(this);
		templateWebView.setLayoutParams(ConstantParams.getFillParams(FrameLayout.LayoutParams.class));
		flipperLayout.addView(templateWebView);
		mainLayout.addView(flipperLayout);
		return mainLayout;
	}

	/** 切换布局中正在显示的模板 WebView */
	@Override
	public TemplateWebView getCurrentWebView() {
		// Falls back to the first template web view when the flipper does not exist yet or its
		// current child is not a template view.
		View view = flipperLayout == null ? null : flipperLayout.getCurrView();
		return view instanceof TemplateWebView ? (TemplateWebView) view : templateWebView;
	}

	protected void initBasePath() {
		String basePath = MobileAppInfo.getSdcardAppPath(this);
		// The trailing slash is needed because TemplateManager appends "template" directly to the
		// base path.
		TemplateManager.initBasePath(basePath + "/");
	}

	/**
	 * 比较服务端版本与本应用版本名：不同则更新客户端；否则资源版本与已下载的不同则下载资源，相同则打开首页
	 */
	protected void checkVersion(IData versions) {
		// Missing versions or missing keys leave these values null, and a null version skips its
		// check.
		String clientVersion = versions == null ? null : versions.getString("clientVersion");
		String resVersion = versions == null ? null : versions.getString("resVersion");
		String versionName = MobileAppInfo.getInstance(this).getVersionName();
		// For example, a server clientVersion of 2.1 against a versionName of 2.0 calls only
		// updateClient, so the home page is not opened on that path; equal client versions fall
		// through to the resource check.
		if (clientVersion != null && !clientVersion.equals(versionName)) {
			updateClient();
		} else if (resVersion != null && !resVersion.equals(MultipleAppRecord.getResVersion(this))) {
			downloadResource(resVersion);
		} else {
			openHomePage();
		}
	}

	/**
	 * 后台下载应用资源包（配置项 res_url）并解压到SD卡应用目录，记录资源版本后打开首页
	 */
	protected void downloadResource(final String resVersion) {
		final SimpleProgressDialog progressDialog = new SimpleProgressDialog(this);
		progressDialog.setTitle(Messages.DOWNLOAD_RES);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.build().show();
		final String appPath = MobileAppInfo.getSdcardAppPath(this);
		new MobileThread(TemplateMainActivity.class.getName()) {
			@Override
			protected void execute() throws Exception {
				File res = new File(appPath, "res.zip");
				// Downloads the archive to res.zip in the app directory, passing 5000 as the
				// timeout argument; the bar's maximum is set to the reported file size, and each
				// progress callback adds its count.
				HttpTool.httpDownload(MobileConfig.getInstance().getConfigValue("res_url"), res.getPath(), 5000, new HttpTool.DownloadOper() {
					public void startDownload(int fileSize) {
						progressDialog.getProgressDialog().setMax(fileSize);
					}

					public void downloading(int fileSize, int count) {
						progressDialog.getProgressDialog().incrementProgressBy(count);
					}

					public void endDownload(boolean flag, String response) {
						if (!flag) {
							// A failed download becomes an exception carrying the response text,
							// which is the message the error handler shows.
							throw new RuntimeException(response);
						}
					}
				});
				ZipInputStream zip = new ZipInputStream(new FileInputStream(res));
				try {
					byte[] buf = new byte[4096];
					// The canonical path of each entry must start with the canonical app directory
					// plus a separator; an entry such as ../x resolves outside it and aborts the
					// whole extraction with an IOException.
					String basePath = new File(appPath).getCanonicalPath() + File.separator;
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
						File file = new File(appPath, entry.getName());
						if (!file.getCanonicalPath().startsWith(basePath)) {
							throw new IOException("Invalid zip entry: " + entry.getName());
						}
						if (!entry.isDirectory()) {
							// Parent directories are created for each file because an archive need
							// not list directory entries before its files.
							file.getParentFile().mkdirs();
							OutputStream out = new FileOutputStream(file);
							for (int len; (len = zip.read(buf)) != -1;) {
								out.write(buf, 0, len);
							}
							out.close();
						}
					}
				} finally {
					zip.close();
				}
				// The archive is deleted and the version recorded only after extraction succeeds;
				// after a failure the old version remains, so the next start downloads again.
				res.delete();
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.getProgressDialog().dismiss();
						MultipleAppRecord.setResVersion(TemplateMainActivity.this, resVersion);
						openHomePage();
					}
				});
			}

			@Override
			protected void error(final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Dismissing first keeps the non-cancelable progress dialog from staying
						// on screen after the download fails.
						progressDialog.getProgressDialog().dismiss();
						TemplateMainActivity.this.error(e);
					}
				});
			}
		}.start();
	}

	protected void openHomePage() {
		String homePage = MobileConfig.getInstance().getConfigValue("home_page");
		// Opens the page named by home_page with no data; WadeMobileClient's openTemplate action
		// reads only the first two parameters, so the third has no effect.
		getWadeMobileClient().execute("openTemplate", new Object[]{homePage, null, false});
	}

	/** 查询服务端版本；返回 null 则不检查 */
	protected IData getVersion() throws Exception {
		// Subclasses return an IData holding clientVersion and resVersion; the method runs on a
		// worker thread, so it can block on network calls.
		return null;
	}

	/** 更新客户端 */
	protected void updateClient() {
	}

	/**
	 * 连接超时提示连接服务器失败，其他异常提示其信息
	 */
	@Override
	protected void error(Exception e) {
		// A socket timeout shows a connection-failure alert whose OK button runs the close action
		// with false, so the app exits without a second confirmation.
		if (e instanceof SocketTimeoutException) {
			getWadeMobileClient().alert(Messages.CONN_SERVER_FAILED, "close", new Object[]{false});
		} else {
			HintHelper.alert(this, e.getMessage());
			e.printStackTrace();
		}
	}
}
