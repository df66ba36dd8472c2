package com.sylaza.mobile.ui.comp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：确定调用 okEvent，取消调用 cancelEvent，子类覆盖二者处理结果
 */
public class ConfirmDialog {

	protected Context context;
	protected AlertDialog dialog;
	private String title;
	private String message;

	public ConfirmDialog(Context context, String title, String message) {
		this.context = context;
		this.title = title;
		this.message = message;
	}

	public void show() {
		// Kept in the field so okEvent and cancelEvent can dismiss it.
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						okEvent();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						cancelEvent();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Overrides that skip super must dismiss the dialog themselves, or it stays open because it is
	 * not cancelable.
	 */
	protected void okEvent() {
		dialog.dismiss();
	}

	protected void cancelEvent() {
		dialog.dismiss();
	}
}
