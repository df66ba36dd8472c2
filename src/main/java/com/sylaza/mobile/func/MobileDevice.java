/*
 * Lets page script start an NFC read and receive the result through a named JavaScript callback.
 * initNfc saves the callback name and launches NfcActivity with the command. onActivityResult then
 * runs a script in the current web view that calls that callback with the read data.
 */
package com.sylaza.mobile.func;

import android.content.Intent;
import android.os.Build;

import com.sylaza.mobile.common.nfc.activity.NfcActivity;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.util.EscapeUnescape;
import com.sylaza.mobile.util.Utility;

import org.json.JSONArray;

public class MobileDevice extends Plugin {

	private static final int INIT_NFC = 1;
	
	/**
	 * Static and shared by all instances, so each initNfc call replaces the callback of any
	 * earlier request.
	 */
	private static String nfcCallback;

	public MobileDevice(IWadeMobile wademobile) {
		super(wademobile);
	}
	
	/**
	 * 获取NFC
	 * @param param [0] 传给NfcActivity的命令, [1] 回调方法名, 以读取到的NFC数据调用
	 * */
	public void initNfc(JSONArray param) throws Exception{
		// Below SDK level 10 the user only sees an alert and no activity starts.
		if (android.os.Build.VERSION.SDK_INT < 10) {
			HintHelper.alert(context,"版本过低,不能使用NFC");
		}else{
			String cmds       = param.getString(0);
			nfcCallback       = param.getString(1);
			
			if(isNull(cmds) || isNull(nfcCallback)){
				Utility.error("参数为空异常!");
			}
			
			Intent intent = new Intent(context, NfcActivity.class);
			intent.putExtra("CMDS", cmds);
			
			startActivityForResult(intent, INIT_NFC);
		}
	}
	
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		switch (req) {
		case INIT_NFC:
			// Data is delivered only when the result code equals INIT_NFC; any other code runs no
			// script.
			if (res == INIT_NFC) {
				String nfcMsg = data.getStringExtra("NFC_DATA");
				final StringBuilder buff = new StringBuilder();
				// The name and data are escaped here and unescaped in the page, so quotes in them
				// stay inside the script's string literals.
				String callbackName = EscapeUnescape.escape(nfcCallback);
				buff.append("if(window[unescape('").append(callbackName).append("')]){");
				buff.append("window[unescape('").append(callbackName).append("')](unescape('").append(EscapeUnescape.escape(nfcMsg)).append("'));");
				buff.append("}else{alert('请设置获取NFC的回调方法');};");
				wademobile.getCurrentWebView().executeJs(buff.toString());
			}
			break;
		}
	}
}
