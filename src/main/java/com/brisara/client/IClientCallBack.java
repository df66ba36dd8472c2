/*
 * Callback for reader clients that reports link state changes and uploaded ID card records.
 */
package com.brisara.client;

/**
 * 阅读器客户端回调：蓝牙连接状态变化、自动寻卡上传的身份证信息
 */
public interface IClientCallBack
{
	void onBtState(boolean isConnect);

	void onIddataHandle(IdCardItem item);
}
