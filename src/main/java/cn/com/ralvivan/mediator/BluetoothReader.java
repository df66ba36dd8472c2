/*
 * Wraps a Bluetooth card-reader implementation that SdkLoader finds at runtime and the constructor
 * builds reflectively, so callers compile only against IBluetoothReader. Every interface method
 * forwards to that instance, ipl. The server address and port setters also copy their value into a
 * private SdkUpdateLauncher, which the constructor gives the Context. Construction must finish
 * before any call, because every method dereferences ipl.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public class BluetoothReader implements IBluetoothReader {
    /**
     * Each reader has its own launcher; it gets the Context in the constructor and the address and
     * port from the setters below, never values read back from ipl.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();
    @Override
    public void OnDestroy() {
        // OnDestroy is only forwarded; this wrapper releases nothing of its own and leaves the
        // launcher as it is.
        ipl.OnDestroy();
    }

    @Override
    public boolean SimInit() {
        return ipl.SimInit();
    }

    @Override
    public String TransmitCard(String command) {
        return ipl.TransmitCard(command);
    }

    @Override
    public String getApplicationPath() {
        return ipl.getApplicationPath();
    }

    @Override
    public String getCardInfo() {
        return ipl.getCardInfo();
    }

    @Override
    public String getSerialNumber() {
        return ipl.getSerialNumber();
    }

    @Override
    public String getServerAddress() {
        return ipl.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return ipl.getServerPort();
    }

    @Override
    public boolean isConnected() {
        return ipl.isConnected();
    }

    @Override
    public void readCard() {
        ipl.readCard();
    }

    @Override
    public String readCard_Sync() {
        return ipl.readCard_Sync();
    }

    @Override
    public String readIMSI() {
        return ipl.readIMSI();
    }

    @Override
    public int readSimICCID(byte[] iccId) {
        return ipl.readSimICCID(iccId);
    }

    @Override
    public boolean registerBlueCard(String serialNumber) {
        return ipl.registerBlueCard(serialNumber);
    }

    @Override
    public void setKey(String key) {
        ipl.setKey(key);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        // The implementation is updated first; if it throws, the launcher keeps its previous
        // address.
        ipl.setServerAddress(serverAddress);
        sdkLauncher.setServerAddress(serverAddress);
    }

    @Override
    public void setServerPort(int serverPort) {
        ipl.setServerPort(serverPort);
        sdkLauncher.setServerPort(serverPort);
    }

    @Override
    public boolean unRegisterBlueCard() {
        return ipl.unRegisterBlueCard();
    }

    @Override
    public boolean writeSimCard(String targetIMSI, String ServerNumber) {
        return ipl.writeSimCard(targetIMSI, ServerNumber);
    }

    /**
     * Set by the constructor; construction fails if the implementation cannot be built.
     */
    private IBluetoothReader ipl;

    public BluetoothReader(Handler handler, Context mContext) {
        // Asks SdkLoader which class implements IBluetoothReader for this Context; getConstructor
        // finds only a public (Handler, Context) constructor on it.
        Class mClass = SdkLoader.getInstance().findImplementation(mContext,
                IBluetoothReader.class);
        // Failures are printed, and then an IllegalStateException is thrown.
        try {
            ipl = (IBluetoothReader) mClass.getConstructor(Handler.class,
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
        // Runs even when construction failed above, so the launcher gets the Context before the
        // null check throws.
        sdkLauncher.setContext(mContext);
        // ipl is still null here only when one of the caught reflection exceptions occurred.
        if (ipl == null) {
            throw new IllegalStateException("IBluetoothReader implementation could not be constructed");
        }
    }
}
