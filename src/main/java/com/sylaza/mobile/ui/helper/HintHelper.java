package com.sylaza.mobile.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 提示：alert 弹出对话框，tip 弹出 Toast
 */
public class HintHelper {

	public static void alert(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void tip(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void tip(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
