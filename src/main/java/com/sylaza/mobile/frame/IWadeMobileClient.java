/*
 * Groups the host's window styling, confirmed shutdown, alerts and named UI actions behind one
 * interface that plugins and activities call.
 */
package com.sylaza.mobile.frame;

import android.view.Window;

/**
 * 宿主的客户端操作：窗口样式、关闭确认、提示，以及按动作名执行的界面操作
 */
public interface IWadeMobileClient {

	public void settingWindowStyle(Window window);

	public void shutdownByConfirm(String message);

	public void alert(String message, String action, Object[] params);

	public void execute(String action, Object[] params);
}
