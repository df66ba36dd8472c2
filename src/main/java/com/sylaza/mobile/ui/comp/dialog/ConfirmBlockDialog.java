package com.sylaza.mobile.ui.comp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 阻塞式确认对话框：show 在用户作答前不返回（在当前线程的消息循环中等待），之后由 getResult 取结果
 */
public class ConfirmBlockDialog {

	public enum Result {
		OK, CANCEL
	}

	/** 用于跳出嵌套消息循环 */
	private static class UnblockException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private Context context;
	private String title;
	private String message;
	private String okText;
	private String cancelText;
	private Result result;

	public ConfirmBlockDialog(Context context, String title, String message) {
		this(context, title, message, "确定", "取消");
	}

	/**
	 * @param cancelText 为 null 时不显示取消按钮
	 */
	public ConfirmBlockDialog(Context context, String title, String message, String okText, String cancelText) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.okText = okText;
		this.cancelText = cancelText;
	}

	public void show() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new UnblockException();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setCancelable(false);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result = Result.OK;
				dialog.dismiss();
				handler.sendEmptyMessage(0);
			}
		});
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result = Result.CANCEL;
					dialog.dismiss();
					handler.sendEmptyMessage(0);
				}
			});
		}
		builder.show();
		try {
			Looper.loop();
		} catch (UnblockException e) {
			// 用户已作答
		}
	}

	public Result getResult() {
		return result;
	}
}
