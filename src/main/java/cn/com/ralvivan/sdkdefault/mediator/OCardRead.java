/*
 * Adapts the OTG reader interface onto one CardReaderThread built from the caller's Handler and
 * Context, forwarding each call and returning its result unchanged. registerOTGCard opens the
 * device through openUsbDevice. ICCID reading, SIM pre-writing, raw hex commands and server
 * settings all share that one instance. readCard and readCard_Sync reach different reader methods:
 * reset and startReading. OnDestroy quits the reader's looper and then releases its network
 * communication.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;

public class OCardRead implements IOTGCardReader {

    private CardReaderThread mOTGCardReader;
    public OCardRead(Handler handler, Context context) {
        mOTGCardReader=new CardReaderThread(handler,context);
    }


    @Override
    public int readSimICCID(byte[] ier) {
        return mOTGCardReader.readCardStatus(ier);
    }

    @Override
    public boolean writeSimCard(String ICCID, String phone) {
        return mOTGCardReader.executeScript(ICCID,phone);
    }


    @Override
    public void readCard() {
        // Only resets the reader and returns nothing; the reading path that yields card data is
        // readCard_Sync through startReading.
        mOTGCardReader.reset();
    }


    @Override
    public void setKey(String key) {
        // The key is stored through setSessionKey on the shared reader.
        mOTGCardReader.setSessionKey(key);
    }


    @Override
    public String getCardInfo() {
        return mOTGCardReader.buildResultJson();
    }




    @Override
    public boolean registerOTGCard() {
        return mOTGCardReader.openUsbDevice();
    }

    @Override
    public void OnDestroy() {
        // The looper is quit first, then releaseNetComm runs.
        mOTGCardReader.getLooper().quit();
        mOTGCardReader.releaseNetComm();
    }

    /*
     * 配置后台服务器IP地址
     *
     * @param String，服务器IP地址
     * */
    @Override
    public void setServerAddress(String ip) {
        mOTGCardReader.setServerAddress(ip);
    }



    /*
     * 配置后台服务器端口地址
     *
     * @param int，端口地址
     * */
    @Override
    public void setServerPort(int port) {
        mOTGCardReader.setPort(port);
    }


    /*
     * 去获取服务器IP地址
     *
     * @return（IP）服务器IP地址
     * */
    @Override
    public String getServerAddress() {
        return mOTGCardReader.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return mOTGCardReader.getPort();
    }




    /*
     * 同步读卡方法
     *
     * @return 卡信息
     * */
    @Override
    public String readCard_Sync() {
        return mOTGCardReader.startReading();
    }

    /*
     * 初始化SIM卡
     *
     * @return（bool）成功或错误
     * */
    @Override
    public boolean SimInit() {
        return mOTGCardReader.selectCard();
    }



    /*
     * 发送指令到Sim卡并接收数据
     *
     * @return（String）字符串
     * */
    @Override
    public String TransmitCard(String apduCommand) {
        return mOTGCardReader.sendHexCommand(apduCommand);
    }




    /*
     * 获取应用路径
     *
     * @return （string）字符串
     * */

    @Override
    public String getApplicationPath() {
        return mOTGCardReader.getFilesDirPath();
    }


    /*
     * 获取序列号
     *
     * @return （string）字符串
     * */
    @Override
    public String getSerialNumber() {
        // The serial number is getLastFieldValue's result, passed back unchanged.
        return mOTGCardReader.getLastFieldValue();
    }

}
