/*
 * Declares what a Bluetooth card reader offers: remote server setup, registering and opening the
 * reader, and reading identity cards synchronously or asynchronously, with or without decryption.
 * It also covers raw card power and command exchange, reading the SIM ICCID and writing IMSI and
 * phone number to a SIM.
 */
package sunrise.bluetooth;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * 蓝牙卡阅读器接口
 *
 */
public interface ISRBluetoothCardReader {
    /**
     * 设置远程服务器
     */
    void setTheServer(String server_addr, int port, String token, int timeout);
    String getServerAddress();
    int getServerPort();

    /**
     * 注册蓝牙读卡器
     */
    boolean registerBlueCard(String bluetoothDeviceMacAddr);

    /**
     * 打开读头
     */
    int openReader();

    /**
     * 异步读
     */
    void readCard();

    /**
     * 异步读
     */
    void readCardWithoutDecrypt();

    /**
     * 同步读卡
     */
    IdentityCardZ readCardSync();

    IdentityCardZ readCardSyncWithoutDecrypt();

    boolean cardPowerOn();
    void cardPowerOff();
    byte[] transmitCard(byte[] data);

    /**
     * 获取读卡器的SIM卡ICCID
     */
    int readSimICCID(byte[] iccid);

    /**
     * 写入SIM卡
     * @param imis IMSI
     * @param phoneNo 手机号码
     * @return 写入成功返回true，否则false
     */
    boolean writeSimCard(String imis, String phoneNo);
}
