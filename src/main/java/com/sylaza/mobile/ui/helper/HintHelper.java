package com.sylaza.mobile.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示：alert 弹出对话框，tip 弹出 Toast；在工作线程调用时转到 UI 线程显示
 */
public class HintHelper {

	private static void onUiThread(Runnable r) {
		// On the main thread the hint shows before returning; from other threads it is posted and
		// shows later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static void alert(final Context context, final String msg) {
		onUiThread(new Runnable() {
			public void run() {
				// The context must be able to host a dialog, typically an Activity.
				new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public static void tip(final Context context, final String msg) {
		onUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void tip(final Context context, final int resId) {
		onUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
