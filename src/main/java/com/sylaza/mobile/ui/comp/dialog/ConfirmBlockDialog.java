/*
 * Shows a confirmation dialog and holds the calling code until a button is pressed, by running
 * that thread's message loop by hand. The button listeners set result, which ends the loop, and
 * getResult then returns OK or CANCEL. show must be called on a thread with a Looper, normally the
 * UI thread, and because the dialog is not cancelable, only its buttons end the wait.
 */
package com.sylaza.mobile.ui.comp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.sylaza.mobile.common.MobileException;

import java.lang.reflect.Method;

/**
 * 阻塞式确认对话框：show 在用户作答前不返回（在当前线程的消息循环中等待），之后由 getResult 取结果
 */
public class ConfirmBlockDialog {

	public enum Result {
		OK, CANCEL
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
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setCancelable(false);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result = Result.OK;
				dialog.dismiss();
			}
		});
		// Without cancel text only the OK button exists, so an answered dialog can only give OK.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result = Result.CANCEL;
					dialog.dismiss();
				}
			});
		}
		builder.show();
		waitForAnswer();
	}

	/**
	 * 在当前线程的消息队列上逐条处理消息（包括按钮点击），直到用户作答
	 */
	private void waitForAnswer() {
		try {
			// MessageQueue.next is not public, so it is looked up by reflection and made
			// accessible.
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			MessageQueue queue = Looper.myQueue();
			while (result == null) {
				Message msg = (Message) next.invoke(queue);
				// next returns null when the looper is quitting; show then returns with result
				// still null.
				if (msg == null) {
					return;
				}
				// Each message is dispatched to its target handler as Looper.loop would, so
				// drawing and button clicks keep working while show waits.
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (Exception e) {
			// Reflection and dispatch failures are rethrown as MobileException.
			throw new MobileException(e);
		}
	}

	public Result getResult() {
		return result;
	}
}
