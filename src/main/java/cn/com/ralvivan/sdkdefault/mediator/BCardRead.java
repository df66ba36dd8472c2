/*
 * Adapts the Bluetooth reader interface onto one BluetoothCardReader built in the constructor from
 * the caller's Handler and Context. Most calls are forwarded one-to-one and return that object's
 * results unchanged. Key, server host and port, device open and close, and raw hex transmission
 * all go through the same instance, so a setting made through one method is seen by later calls.
 * getApplicationPath and isConnected answer locally without touching the reader.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardReader;

/**
 * @description 蓝牙读卡器
 */
public class BCardRead implements IBluetoothReader {

    /**
     * The only state: created once in the constructor and shared by every forwarding method.
     */
    private BluetoothCardReader mBlueCardReader;

    public BCardRead(Handler handler, Context context) {
        // Handler and Context are passed straight through; this class keeps no reference of its
        // own to either.
        mBlueCardReader = new BluetoothCardReader(handler, context);
    }


    /*
    * 获取卡信息
    *
    * @return （String）卡信息
    * */
    @Override
    public String getCardInfo() {
        return mBlueCardReader.buildResultJson();
    }

    /*
    * 设置SimKey
    *
    * @param key(String)
    * */
    @Override
    public void setKey(String key) {
        mBlueCardReader.setKeyName(key);
    }


    /*
     * 读取卡信息
     * */
    @Override
    public void readCard() {
        // Makes the same startRead call as readCard_Sync, but the returned String is discarded
        // here.
        mBlueCardReader.startRead();
    }

    /*
    * 同步读卡方法
    *
    * @return 卡信息
    * */
    @Override
    public String readCard_Sync() {
        return mBlueCardReader.startRead();
    }

    /*
    * 注册蓝牙读卡器设备
    *
    * @return （bool）成功或错误
    * */
    @Override
    public boolean registerBlueCard(String MACAddress) {
        // The MAC address goes through unchanged, and the boolean is openDevice's own result.
        return mBlueCardReader.openDevice(MACAddress);
    }

    /*
    * 反注册蓝牙读卡器设备
    *
    * @return （bool）成功或错误
    * */
    @Override
    public boolean unRegisterBlueCard() {
        return mBlueCardReader.closeDevice();
    }

    /*
    * 读取IMSI
    * */
    @Override
    public String readIMSI() {
        return mBlueCardReader.readCardId();
    }

    /*
    * 读取SIM的ICCID信息
    *
    * @param byte[]  接收SIM卡ICCID信息的缓存区
    * @return （int） 读取结果
    * */
    @Override
    public int readSimICCID(byte[] ier) {
        // The caller owns and sizes the buffer; the reader fills it, and its int status comes back
        // unchanged.
        return mBlueCardReader.readCardIdentity(ier);
    }

    /*
    * SIM卡预写
    *
    * @param ICCID，预写ICCID号码
    * @param phone，预写的电话号码
    * @return （bool）成功或错误
    * */
    @Override
    public boolean writeSimCard(String ICCID, String phone) {
        return mBlueCardReader.verifyWithScript(ICCID, phone);
    }


    /*
    * 配置后台服务器IP地址
    *
    * @param String，服务器IP地址
    * */
    @Override
    public void setServerAddress(String ip) {
        mBlueCardReader.setHost(ip);
    }


    /*
    * 配置后台服务器端口地址
    *
    * @param int，端口地址
    * */
    @Override
    public void setServerPort(int port) {
        mBlueCardReader.setPort(port);
    }


    /*
    * 去获取服务器IP地址
    *
    * @return（IP）服务器IP地址
    * */
    @Override
    public String getServerAddress() {
        return mBlueCardReader.getHost();
    }


    /*
    * 去获取服务器端口地址
    *
    * @return（port）服务器端口地址
    * */
    @Override
    public int getServerPort() {
        return mBlueCardReader.getPort();
    }


    /*
    * 初始化SIM卡
    *
    * @return（bool）成功或错误
    * */
    @Override
    public boolean SimInit() {
        return mBlueCardReader.sendHandshake();
    }


    /*
    * 发送指令到Sim卡并接收数据
    *
    * @return（String）字符串
    * */
    @Override
    public String TransmitCard(String hex) {
        return mBlueCardReader.transceiveHex(hex);
    }


    /*
    * 获取应用路径
    *
    * @return （string）空字符串
    * */

    @Override
    public String getApplicationPath() {
        // Answered locally with the empty string; the reader is not called.
        return "";
    }


    /*
    * 获取序列号
    *
    * @return （string）字符串
    * */
    @Override
    public String getSerialNumber() {
        return mBlueCardReader.getSerialSuffix();
    }


    /**
     * Answered locally with false; the reader's connection state is not consulted.
     */
    @Override
    public boolean isConnected() {
        return false;
    }


    /**
     * @description 回收资源
     */
    @Override
    public void OnDestroy() {
        // Only ends the reader's message loop; closing the device is done through
        // unRegisterBlueCard.
        mBlueCardReader.getLooper().quit();
    }
}
