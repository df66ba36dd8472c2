/*
 * Adapts the NFC reader interface onto one NfcCardReaderThread built from the caller's Handler and
 * Context, passing each call through and returning its result unchanged. Reads are driven by the
 * Intent delivered when a card touches the device: isNFC checks that Intent, and
 * readCardWithIntent or its _Sync form hands it to the reader. Server host, port and key are all
 * stored on that same reader instance. OnDestroy quits the reader's looper and then releases its
 * JNI environment.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReaderThread;

public class NCardRead implements INFCardReader {

    private NfcCardReaderThread mNFCardReader;

    public NCardRead(Handler handler, Context context) {
        mNFCardReader = new NfcCardReaderThread(handler, context);
    }


    /*获取指定应用内部存取路径
     *
     *@return（string） Files 文件夹下路径
     * **/
    @Override
    public String getApplicationPath() {
        return mNFCardReader.getFilesDirPath();
    }


    /*禁止系统NFC消息
     * **/
    @Override
    public void DisableSystemNFCMessage() {
        mNFCardReader.disableNfcDispatch();
    }


    /*开启系统NFC消息
     *
     *@return（boolean） 成功或错误
     * **/
    @Override
    public boolean EnableSystemNFCMessage() {
        return mNFCardReader.enableNfcDispatch();
    }


    /*获取卡信息
     *
     *@return（String） 卡信息
     * **/
    @Override
    public String getCardInfo() {
        // Returns the reader's awaitResult value as it is.
        return mNFCardReader.awaitResult();
    }


    /*读卡方法
     * **/
    @Override
    public void readCardWithIntent(Intent intent) {
        // Same readCard call as the _Sync variant, but the returned String is dropped.
        mNFCardReader.readCard(intent);
    }


    /*同步读卡方法
     * **/
    @Override
    public String readCardWithIntent_Sync(Intent intent) {
        return mNFCardReader.readCard(intent);
    }


    /*判断是否是NFC卡
     *
     * @param Intent 设备触卡消息参数
     * @return（boolean） 是否支持NFC卡
     * */
    @Override
    public boolean isNFC(Intent intent) {
        // Only inspects the Intent; the read itself is done by readCardWithIntent.
        return mNFCardReader.checkIntent(intent);
    }


    /*获取服务器IP地址
     *
     * @return（String） 服务器IP地址
     * */
    @Override
    public String getServerAddress() {
        return mNFCardReader.getServerHost();
    }


    /*获取服务器端口
     *
     * @return（int） 服务器端口
     * */
    @Override
    public int getServerPort() {
        return mNFCardReader.getServerPort();
    }


    /*设置密钥
     *
     * @param String 密钥
     * */
    @Override
    public void setKey(String Key) {
        mNFCardReader.setKeyName(Key);
    }


    /*设置服务器IP地址    NFC
     *setServerAddress(IP)
     * @param String 输入IP地址字符串
     * */
    @Override
    public void setServerAddress(String ip) {
        mNFCardReader.setServerHost(ip);
    }


	/*设置服务器端口地址    NFC
     *setServerPort(Port)
     * @param Int 输入端口地址
     * */
    @Override
    public void setServerPort(int port) {
        mNFCardReader.setPort(port);
    }


    /**
     * @description 回收资源
     */
    @Override
    public void OnDestroy() {
        // Order matters here: the looper is quit first, then releaseJniEnv runs.
        mNFCardReader.getLooper().quit();
        mNFCardReader.releaseJniEnv();
    }
}
