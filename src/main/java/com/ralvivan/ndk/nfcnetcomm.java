/*
 * Connects the native library loaded at class initialization to an NFC card. The constructor
 * writes the card mediator, reader thread and handler into static fields. The static callbacks use
 * these to read files, exchange frames with the tag, and report errors and results. The
 * constructor assigns through this, but the fields are static, so each new instance replaces the
 * objects every callback sees.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardMediator;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReaderThread;

/**
 * <pre>
 * 设备so到android方法封装类。
 * </pre>
 */
public class nfcnetcomm {

	static {
		System.loadLibrary("nfcnetcomm");
	}
	public nfcnetcomm(CardMediator nfcReader, NfcCardReaderThread mnfcReadCard,Handler mDeviceHandler) {
		super();
		this.cachedNFCCard=nfcReader;
		this.mnfcReadCard=mnfcReadCard;
		this.deviceHandler = mDeviceHandler;
	}
	private static CardMediator cachedNFCCard;

	private static NfcCardReaderThread mnfcReadCard;

	private static Handler deviceHandler;

	public static byte[] OnGetFileCallBack_nfc(int  nTag) {
		byte[] ret = null;
		try {
			// A thrown exception, including one caused by a null cachedNFCCard, returns the
			// three-byte 0xFF marker.
			ret = cachedNFCCard.readFile(nTag);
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
	 public static boolean OnReadFileCallBack_nfc() {
		boolean bRet = false;
		try {
			// Returns false when readFiles throws.
			bRet = cachedNFCCard.readFiles();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bRet;
	}
	/**
	 * 数据收发回调接口
	 */
	 public static byte[] OnReceiveCallBack_nfc(byte[] senddata,
			int LenFrame) {
		DeviceLog.debug("SENTER.DEVICE_LOG","get ndk datas:"+ByteUtils2.toHex(senddata));

		byte[] getdatas=null;
		// Without a tag nothing is sent. Both this case and a null transceive result return 0xFF
		// 0xFF 0xFF, so the two cannot be told apart from the reply.
		if (!cachedNFCCard.hasTag()) {
			DeviceLog.debug("SENTER.DEVICE_LOG","cachedNFCCard.isConnect");
			getdatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
		} else {
			getdatas = cachedNFCCard.transceive(senddata);
			if (getdatas == null) {
				getdatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
			}else {
				DeviceLog.debug("SENTER.DEVICE_LOG","getdatas:"+ByteUtils2.toHex(getdatas));
			}
		}
		return getdatas;
	}
	/**
	 * 处理错误回调接口
	 *
	 * @param nErrorType
	 *            错误码
	 */
	 public static void OnReceiveError_nfc(int  nErrorType) {
		DeviceLog.debug("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d", nErrorType));
		// Passes the error code unchanged to the reader thread object set by the constructor.
		mnfcReadCard.onCardError(nErrorType);
	}
	/**
	 * 获取文件结果回调接口
	 *
	 * @param nFile
	 *            文件结果
	 *
	 * @param BCertDN
	 *            DN
	 */

	 public static void OnReceiveResult_nfc(byte[] nFile, int  BReadSign, byte[] BCertDN) {
		DeviceLog.debug("SENTER.DEVICE_LOG","get so datas:"+ByteUtils2.toHex(nFile));
		DeviceLog.debug("SENTER.DEVICE_LOG","dn:"+ByteUtils2.toHex(BCertDN));

		// The result bytes, sign flag and DN go unchanged to parseCardData.
		mnfcReadCard.parseCardData(nFile,BReadSign,BCertDN);
	}

	/** 传入参数
	 * @param IP 安全模块ip
	 * @param Port  端口号
	 * @param cert_file  安全模块初始端口号
	 * @param server_file  安全模块交易端口
	 * @param adhoc_file  设备号（厂商编码）
	 * @return  boolean
	 * */
	public native boolean Connect(String IP,int Port,String cert_file,String server_file,String adhoc_file);
	
	/*=====断开nfc连接======
	 * */
	public native void Close();
	
	/*初始化环境
	 * */
	public native void setJNIEnv();
	public native void ReleaseJNIEnv();

}
