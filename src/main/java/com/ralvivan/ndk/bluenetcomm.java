/*
 * Bridges the native library loaded at class initialization to the Bluetooth card objects. The
 * constructor stores a mediator, a reader and a handler in static fields. The static callbacks use
 * them to read one file, read all files, send a frame and collect its reply, or pass errors and
 * results to the reader. Because the fields are static, the most recently constructed instance
 * supplies the objects for every callback, and a callback made before any construction finds them
 * null.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardMediator;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

/**
 * <pre>
 * 蓝牙设备so到android方法封装类。
 * </pre>
 */
public class bluenetcomm {

    private static BluetoothCardReader mBlueCardReader = null;
    private static BluetoothCardMediator blueCard;
    /**
     * Shared across calls. OnReceiveCallBack presets it to 248, the value it treats as a write
     * failure, so a missing blueCard is reported as an error.
     */
    private static int writeflag=0;
    private static Handler deviceHandler;

    static {
        System.loadLibrary("bluenetcomm");
    }

    public native void Close();
    public native void getICCID();
    public native void setJNIEnv();
    public native boolean Connect(String IP,int Port,String cert_file,String server_file,String adhoc_file, byte[] puk, boolean bSign);

    public bluenetcomm(BluetoothCardMediator blueCardReader, BluetoothCardReader btreader, Handler mDeviceHandler) {
        super();
        blueCard=blueCardReader;
        mBlueCardReader=btreader;
        deviceHandler=mDeviceHandler;
    }

    /**
     * 获取指定文件内容接口
     */
    public static byte[] OnGetFileCallBack(int  nTag) {
        // Any exception, including one caused by a null blueCard, yields the three-byte 0xFF
        // marker instead of file data.
        byte[] ret = null;
        try {
            ret = blueCard.readFile(nTag);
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
     public static boolean OnReadFileCallBack() {
        // Returns false when readFiles throws.
        boolean bRet = false;
        try {
            bRet = blueCard.readFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bRet;
    }
    /**
     * 数据收发回调接口
     */
     public static byte[] OnReceiveCallBack(byte[] senddata,
                                               int LenFrame) {
        DeviceLog.debug("SENTER.DEVICE_LOG","get ndk datas:"+ByteUtils2.toHex(senddata));

        byte[] getdatas;
        Long starttime=System.nanoTime();
        try {
            //发送
            writeflag=248;
            if(blueCard!=null){
                writeflag=blueCard.write(senddata);
            }
            if (writeflag ==248) {
                /* 蓝牙发送错误 */
                DeviceLog.debug("SENTER.DEVICE_LOG", "writeflag == Error.ERR_BTWRITE");
                return new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
            }
        } catch (Exception ex) {
            DeviceLog.debug("SENTER.DEVICE_LOG","OnReceiveCallBack err");
        }
        //接收
        getdatas=DeviceProtocol.readStreamResponse(blueCard);

        // Elapsed time is logged as whole milliseconds plus the nanosecond remainder, so
        // 12,345,678 ns prints 12ms :345678.
        Long endtime=System.nanoTime();
        DeviceLog.debug("操作时间",(endtime-starttime)/1000000+"ms"+" :"+(endtime-starttime)%1000000);
        return getdatas;
    }
    /**
     * 处理错误回调接口
     *
     * @param nErrorType
     *            错误码
     */
     public static void OnReceiveError(int  nErrorType) {
        DeviceLog.debug("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d", nErrorType));
        // mBlueCardReader must have been set by a constructor, otherwise this call throws.
        mBlueCardReader.onStateChanged(nErrorType);
    }
    /**
     * sim卡错误回调接口
     *
     * @param nErrorType
     *            错误码
     */
     public static void OnReceiveSIMError(int  nErrorType) {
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

     public static void OnReceiveResult(byte[] nFile, int  BReadSign, byte[] BCertDN) {
        DeviceLog.debug("SENTER.DEVICE_LOG","get so datas:"+ByteUtils2.toHex(nFile));
        // The result bytes, sign flag and DN bytes go unchanged to the reader.
        mBlueCardReader.handleLargeResponse(nFile,BReadSign,BCertDN);
    }
}
