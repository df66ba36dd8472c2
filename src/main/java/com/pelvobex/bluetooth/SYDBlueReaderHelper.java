/*
 * Bluetooth card-reader helper that hands its handler and context to the base reader helper, then
 * sets the ID-info method to 1.
 */
package com.pelvobex.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.pelvobex.SYDReader.SYDReaderHelper;

public class SYDBlueReaderHelper extends SYDReaderHelper {
	
	/**
	 * 蓝牙刷卡器助手的构造函数
	 * @param mHandler： Handler对象，刷卡器的监听函数
	 * @param mContext： Context对象
	 */
	public SYDBlueReaderHelper(Handler mHandler, Context mContext){
		super(mHandler, mContext);
		setmGetIdInfoMethod(1);
	}
}
