/*
 * Shows a full-screen activity with a centred text label above a horizontal progress bar while a
 * background thread downloads a file to the path given in the FILE_PATH extra. The download
 * callbacks run off the UI thread. They only record sizes in fields and post message codes to a
 * Handler, which updates the views and, on code 2, finishes the activity. The outcome goes back to
 * the caller as a CALLBACK_RESULT extra of the form 1|response or 0|message. A static helper
 * separately opens a connection to read the server's file name from the Content-Disposition
 * header.
 */
package com.sylaza.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.util.http.HttpTool;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件
 *
 */
public class DownloadFileActivity extends Activity {
	private TextView tView;
	private ProgressBar pBar;
	/**
	 * Ids come from string hash codes so the progress bar can be placed with a BELOW rule that
	 * refers to the text view's id; both values are the same for every instance.
	 */
	private final int textViewId = "fileTextView".hashCode();
	private final int progressBarId = "fileProgressBar".hashCode();
	/**
	 * Running byte total added to by the download callback and read by the handler to draw
	 * progress and text.
	 */
	private int uploadFileSize;
	private int fileSize;

	/**
	 * Last whole percentage posted, so the UI is messaged only when the percentage changes.
	 */
	private int lastProgress = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = createLayout();
		setContentView(layout);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// The top margin puts the label 40 pixels above the screen's vertical middle; for example,
		// a 1280-pixel-high display gives a margin of 600.
		params.setMargins(-1, height / 2 - 40, -1, -1);
		tView.setLayoutParams(params);
		tView.setGravity(Gravity.CENTER);
		final String filePath = getIntent().getStringExtra("FILE_PATH");
		final String param = getIntent().getStringExtra("DOWNLOAD_PARAM");
		// The download runs off the UI thread, and its callbacks reach the views only by posting
		// codes to handler.
		new Thread() {
			public void run() {
				Looper.prepare();
				downloadFile(filePath, param);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	public RelativeLayout createLayout() {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tView.setId(textViewId);
		tView.setGravity(Gravity.CENTER);
		layout.addView(tView, layoutParams);
		pBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams layoutParams1 = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pBar.setId(progressBarId);
		pBar.setHorizontalScrollBarEnabled(true);
		layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams1.addRule(RelativeLayout.BELOW, textViewId);
		layout.addView(pBar, layoutParams1);
		return layout;
	}

	private void downloadFile(final String filePath,String param){
		//获取下载链接
		String url = getDownloadUrl(param);
		try {
			HttpTool.httpDownload(url, filePath, 5000, new HttpTool.DownloadOper() {
				@Override
				public void startDownload(int fileSize) {
					DownloadFileActivity.this.fileSize = fileSize;
					sendMsg(0);
				}
				@Override
				public void downloading(int fileSize, int count) {
					DownloadFileActivity.this.uploadFileSize += count;
					// Whole percent so far; for example, 30 of 2000 bytes gives 1. Since
					// lastProgress starts at 0, a download posts at most 100 progress messages.
					int result = DownloadFileActivity.this.uploadFileSize * 100 / fileSize;
					if (DownloadFileActivity.this.lastProgress != result) {
						sendMsg(1);
						DownloadFileActivity.this.lastProgress = result;
					}
				}
				@Override
				public void endDownload(boolean flag, String response) {
					String s = "";
					if(flag){
						s = "1|"+response;
					}else{
						s = "0|"+response;
					}
					Intent intent = new Intent();
					intent.putExtra("CALLBACK_RESULT", s);
					// The result is set before code 2 is posted because the handler then calls
					// finish, and the result must be in place when the activity closes.
					DownloadFileActivity.this.setResult(0, intent);
					sendMsg(2);
				}
			});
		} catch (Exception e) {
			// An exception from the download is reported like a failed end, with 0| and the
			// exception message, and the activity still closes.
			Intent intent = new Intent();
			intent.putExtra("CALLBACK_RESULT", "0|" + e.getMessage());
			DownloadFileActivity.this.setResult(0, intent);
			sendMsg(2);
		}
	}

	/**
	 * 获取完整下载路径
	 *
	 * @param param
	 * @return 完整下载路径
	 */
	private static String getDownloadUrl(String param) {
		String url = "";
		return url;
	}

	/**
	 * 任务通知
	 *
	 * @param flag
	 */
	private void sendMsg(int flag) {
		handler.sendEmptyMessage(flag);
	}

	/**
	 * 更新处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Code 0 sets the maximum and then falls through to case 1, so the first update
				// also draws the progress and text such as 30/2000(1%).
				case 0:
					pBar.setMax(fileSize);
				case 1:
					pBar.setProgress(uploadFileSize);
					int result = DownloadFileActivity.this.uploadFileSize * 100 / fileSize;
					tView.setText(DownloadFileActivity.this.uploadFileSize + "/" + fileSize + "(" + result + "%)");
					break;
				case 2:
					finish();
					break;
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(DownloadFileActivity.this, error, Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 获取下载中的文件名（未下载完成）
	 *
	 * @param param 下载参数
	 * @throws Exception
	 */
	public static String getFileName(WadeMobileActivity context, String param) throws Exception {
		String url = getDownloadUrl(param);
		String fileName = null;
		HttpURLConnection conn = null;
		try {
			URL myURL = new URL(url);
			conn = (HttpURLConnection) myURL.openConnection();
			conn.setConnectTimeout(5000);
			String headKey = "CONTENT-DISPOSITION";
			// Reading a header field makes the connection connect and fetch the response headers.
			String headVaule = conn.getHeaderField(headKey);
			if (headVaule != null && !headVaule.equals("")) {
				String split_str = "filename=\"";
				int n = headVaule.indexOf(split_str);
				if (n > -1) {
					// Takes the text after filename=" and drops the last character, expected to be
					// the closing quote; for attachment; filename="a.zip" this yields a.zip.
					fileName = headVaule.substring(split_str.length() + n, headVaule.length() - 1);
				}
			}
			if (fileName == null) {
				// A missing or empty header, or one without a quoted filename, gives the fixed
				// name default.
				fileName = "default";
			}
		} finally {
			// The connection is released whether parsing succeeds or an exception propagates to
			// the caller.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return fileName;
	}

}
