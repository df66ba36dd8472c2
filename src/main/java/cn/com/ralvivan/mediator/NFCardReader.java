/*
 * Wraps an NFC card-reader implementation that SdkLoader finds and the constructor builds from a
 * (Handler, Context) constructor, forwarding INFCardReader calls to it. The address and port
 * setters also feed a private SdkUpdateLauncher. isNFC does not use the built instance: it looks
 * the class up again, calls its isNFC reflectively, and otherwise compares the intent action with
 * three NfcAdapter discovery actions. The synchronized sync read and isNFC share this object's
 * lock.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCardReader implements INFCardReader {
    /**
     * Set by the constructor; construction fails if the implementation cannot be built.
     */
    private INFCardReader ipl;

    public String getCardInfo() {
        return ipl.getCardInfo();
    }

    ;

    public void OnDestroy() {
        ipl.OnDestroy();
    }

    ;

    public enum READER_STATUS {READ_START, READ_SUCCESS, READ_FAILED}


    ;

    public void readCardWithIntent(Intent intent) {
        ipl.readCardWithIntent(intent);
    }

    ;

    /**
     * Holds this object's monitor for the whole read, so sync reads and isNFC checks on the same
     * reader run one at a time.
     */
    public synchronized String readCardWithIntent_Sync(Intent intent) {
        return ipl.readCardWithIntent_Sync(intent);
    }

    @Override
    public void setKey(String newKey) {
        ipl.setKey(newKey);
    }

    @Override
    public String getApplicationPath() {
        return ipl.getApplicationPath();
    }

    @Override
    public void setServerAddress(String strServerAddr) {
        ipl.setServerAddress(strServerAddr);
        // Sent to the implementation first and then to the launcher, in the same order as
        // setServerPort.
        sdkLauncher.setServerAddress(strServerAddr);
    }

    @Override
    public void setServerPort(int nPort) {
        ipl.setServerPort(nPort);
        sdkLauncher.setServerPort(nPort);
    }

    @Override
    public String getServerAddress() {
        return ipl.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return ipl.getServerPort();
    }

    /**
     * Although declared below the methods, it is initialized before the constructor body runs, so
     * the setContext call there finds it.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    ;

    /**
     * The implementation needs a public (Handler, Context) constructor; failures are printed, and
     * then an IllegalStateException is thrown.
     */
    public NFCardReader(Handler handler, Context mContext) {
        Class mClass = SdkLoader.getInstance().findImplementation(mContext,
                INFCardReader.class);
        try {
            ipl = (INFCardReader) mClass.getConstructor(Handler.class,
                    Context.class).newInstance(handler, mContext);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Runs before the null check, so the launcher gets the Context even when construction then
        // fails.
        sdkLauncher.setContext(mContext);
        if (ipl == null) {
            throw new IllegalStateException("INFCardReader implementation could not be constructed");
        }
    }

    @Override
    public boolean isNFC(Intent intent) {
        Class mClass = null;
        synchronized (this) {
            // Unlike the constructor, this passes a null Context; a null result skips straight to
            // the action check.
            mClass = SdkLoader.getInstance().findImplementation(null, INFCardReader.class);
            if (null != mClass) {

                try {
                    Method mMethod = mClass.getMethod("isNFC",
                            Intent.class);

                    // The Class object is the receiver, which Method.invoke ignores only for a
                    // static method; for an instance method invoke throws
                    // IllegalArgumentException, caught below, and the action check decides.
                    return (Boolean) mMethod.invoke(mClass, intent);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

            }

            // Fall back to checking the intent action when the implementation's check is unavailable
            final String strAction = intent.getAction();
            // For example, an intent with action ACTION_TECH_DISCOVERED gives true, while any
            // other action, or none, gives false.
            return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(strAction) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strAction);
        }
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        return ipl.EnableSystemNFCMessage();
    }

    @Override
    public void DisableSystemNFCMessage() {
        ipl.DisableSystemNFCMessage();
    }
}
