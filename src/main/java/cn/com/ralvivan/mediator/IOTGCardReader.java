/*
 * Declares the OTG reader calls that OTGCardReader forwards: registration, APDU transmission, card
 * reads in void and sync forms, SIM init and writing, ICCID reads, and key and server settings.
 */
package cn.com.ralvivan.mediator;

public interface IOTGCardReader {
    boolean registerOTGCard();

    String TransmitCard(String apduCommand);

    String getCardInfo();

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
