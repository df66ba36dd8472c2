/*
 * Declares the NFC reader calls: Intent-driven card reads in void and String-returning sync forms,
 * key and server settings, the isNFC check, and switching system NFC messages on and off.
 */
package cn.com.ralvivan.mediator;

import android.content.Intent;

public interface INFCardReader {

    String getCardInfo();

    void readCardWithIntent(Intent intent);

    String readCardWithIntent_Sync(Intent intent);

    void OnDestroy();

    void setKey(String newKey);

    String getApplicationPath();

    void setServerAddress(final String strServerAddr);

    void setServerPort(final int nPort);

    String getServerAddress();

    int getServerPort();

    boolean isNFC(Intent intent);

    boolean EnableSystemNFCMessage();

    void DisableSystemNFCMessage();

}
