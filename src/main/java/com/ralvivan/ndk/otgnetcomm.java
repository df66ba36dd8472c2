/*
 * Links the native library loaded at class initialization to a USB card reader through static
 * callbacks. These read files, exchange frames, and report errors or results. There is no
 * constructor setup, so setotgnetcomm must run first to fill the static mediator, reader thread
 * and handler. Because those fields are static, the last call of setotgnetcomm decides what every
 * callback uses.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.impl.UsbCardMediator;

/**
 * <pre>
 * otg设备so到android方法封装类。
 * </pre>
 */
public class otgnetcomm {
	private static UsbCardMediator otgCard;
	private static CardReaderThread motgCardReader;
	private static Handler deviceHandler;
	public static byte[] OnGetFileCallBack_otg(int  nTag) {
		byte[] ret = null;
		try {
			// A null otgCard throws here and the exception is caught, so the result is the
			// three-byte 0xFF marker.
			ret = otgCard.readFile(nTag);
		} catch (Exception e) {
			e.printStackTrace();
			DeviceLog.debug("SENTER.DEVICE_LOG","ffffff");
			return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		}
		DeviceLog.debug("SENTER.DEVICE_LOG","OnGetFileCallBack:" + ByteUtils2.toHex(ret)+String.format(" len=%d", ret.length));
		return ret;
	}

	/**
	 * 保存所有文件接口
	 */
	 public static boolean OnReadFileCallBack_otg() {
		DeviceLog.debug("SENTER.DEVICE_LOG","java OnReadFileCallBack_otg");
		boolean bRet = false;
		try {
			// 调用otg接口
			DeviceLog.debug("SENTER.DEVICE_LOG","java read");
			// Returns false when readFiles throws, including when otgCard is unset.
			bRet = otgCard.readFiles();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bRet;
	}
	/**
	 * 数据收发回调接口
	 */
	 public static byte[] OnReceiveCallBack_otg(byte[] senddata,
			int LenFrame) {
		DeviceLog.debug("SENTER.DEVICE_LOG","get ndk datas:"+ByteUtils2.toHex(senddata));
		byte[] getdatas=null;
		//发送，接收
		if(otgCard!=null){

			// otgCard is checked here, so an unset mediator leaves getdatas null and falls into
			// the marker branch below.
			getdatas=otgCard.exchange(senddata);
		}

		// A null reply becomes 0xFF 0xFF 0xFF.
		if (getdatas == null) {
			DeviceLog.debug("SENTER.DEVICE_LOG","ffffff");
			getdatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
		}else {
			DeviceLog.debug("SENTER.DEVICE_LOG","return datas:"+ByteUtils2.toHex(getdatas));
		}

		return getdatas;
	}
	/**
	 * 处理错误回调接口
	 *
	 * @param nErrorType
	 *            错误码
	 */
	 public static void OnReceiveError_otg(int  nErrorType) {
		DeviceLog.debug("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d", nErrorType));

		// Needs setotgnetcomm to have set motgCardReader first, otherwise this call throws.
		motgCardReader.onStatusError(nErrorType);
	}

	/**
	 * 获取文件结果回调接口
	 *
	 * @param nFile
	 *            文件结果
	 * @param BCertDN
	 *            DN
	 */

	 public static void OnReceiveResult_otg(byte[] nFile, int  BReadSign, byte[] BCertDN) {
		DeviceLog.debug("SENTER.DEVICE_LOG","get so datas:"+ByteUtils2.toHex(nFile));
		DeviceLog.debug("SENTER.DEVICE_LOG","dn:"+ByteUtils2.toHex(BCertDN));

		// The result bytes, sign flag and DN pass unchanged to handleCardData.
		motgCardReader.handleCardData(nFile,BReadSign,BCertDN);
	}
/*初始化环境
 * */
	public native void setJNIEnv();
	public native void ReleaseJNIEnv();
	/*=====断开连接======
	 * */
	public native void Close();
	/** 传入参数
	 * @param IP 安全模块ip
	 * @param Port  端口号
	 * @param cert_file  安全模块初始端口号
	 * @param server_file  安全模块交易端口
	 * @param adhoc_file  设备号（厂商编码）
	 * @param puk  解包参数
	 * @param bSign  签名标志
	 * @return  boolean
	 * */
	public native boolean Connect(String IP,int Port,String cert_file,String server_file,String adhoc_file, byte[] puk, boolean bSign);
	static {
		System.loadLibrary("otgnetcomm");
	}

	/**
	 * Writes the static fields shared by every instance's callbacks. otgCard and motgCardReader
	 * are assigned through this but remain class-wide.
	 */
	public void setotgnetcomm(UsbCardMediator otgCard, CardReaderThread motgCardReader,Handler mDeviceHandler) {
		this.motgCardReader=motgCardReader;
		this.otgCard=otgCard;
		deviceHandler = mDeviceHandler;

	}

}
