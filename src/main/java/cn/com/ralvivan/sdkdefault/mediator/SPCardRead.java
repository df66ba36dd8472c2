/*
 * Adapts the serial-port reader interface onto one SerialPortCardReader, a background
 * HandlerThread that starts in its own constructor. Callers open the port with Open and then read
 * the ICCID or pre-write the SIM. Both of those reader methods close the port before each return,
 * so Open is needed again before the next one. OnDestroy stops that thread's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.SerialPortCardReader;

public class SPCardRead implements ISerialPortReader {

    private static Handler deviceHandler;
    private SerialPortCardReader mSerialPortCardReader;

    public SPCardRead(Handler handler, Context context) {
        mSerialPortCardReader = new SerialPortCardReader(handler, context);
    }


    /*
      * 串口读取SIM卡信息
      *
      * @param byte[]  接收SIM卡ICCID信息的缓存区
      * @return （int） 0成功，1或-1失败
      * */
    @Override
    public int readSimICCID(byte[] ier) {
        return mSerialPortCardReader.readIccid(ier);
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
        return mSerialPortCardReader.writeSimCard(ICCID, phone);
    }


    @Override
    public boolean Open(String serialPort) {
        // The name is forwarded, but OpenPort opens a fixed device path regardless of it.
        return mSerialPortCardReader.OpenPort(serialPort);
    }


    @Override
    public void Close() {
        mSerialPortCardReader.ClosePort();
    }

    /**
     * @description 回收资源
     */
    @Override
    public void OnDestroy() {
        mSerialPortCardReader.getLooper().quit();
    }
}
