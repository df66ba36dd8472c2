/*
 * Wraps a ProgressDialog that the back key cannot dismiss and lets callers set it up before build.
 * build and getProgressDialog return the same instance, so callers show it and update progress
 * through either one.
 */
package com.sylaza.mobile.ui.build.dialog.progressdialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度对话框的构造
 */
public class SimpleProgressDialog {

	private ProgressDialog progressDialog;

	public SimpleProgressDialog(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
	}

	public void setTitle(String title) {
		progressDialog.setTitle(title);
	}

	public void setProgressStyle(int style) {
		progressDialog.setProgressStyle(style);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public ProgressDialog build() {
		return progressDialog;
	}
}
