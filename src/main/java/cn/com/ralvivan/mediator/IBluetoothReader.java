/*
 * Declares the Bluetooth reader calls that BluetoothReader forwards one for one: connection and
 * card registration, APDU transmission, card and IMSI reads (void readCard and String-returning
 * readCard_Sync), SIM init and writing, ICCID reads taking a byte array, and key and server
 * settings.
 */
package cn.com.ralvivan.mediator;

public interface IBluetoothReader {
    boolean isConnected();

    boolean registerBlueCard(String SerialNumber);

    boolean unRegisterBlueCard();

    String TransmitCard(String apduCommand);

    String getCardInfo();

    String readIMSI();

    String getSerialNumber();

    void readCard();

    String readCard_Sync();

    void OnDestroy();

    boolean SimInit();

    void setKey(String newKey);

    String getApplicationPath();

    void setServerAddress(final String strServerAddr);

    void setServerPort(final int nPort);

    String getServerAddress();

    int getServerPort();

    boolean writeSimCard(String TargetIMSI, String ServerNumber);

    int readSimICCID(byte[] recvData);

}
