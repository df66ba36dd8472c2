/*
 * Wraps the OTG card-reader implementation that SdkLoader finds for the Context, builds it
 * reflectively and forwards each IOTGCardReader call to it. Unlike the other readers, the
 * constructor rethrows any caught reflection failure as IllegalStateException with the cause
 * attached, so nothing is printed and no instance is returned without ipl. The address and port
 * setters also update a private SdkUpdateLauncher, and registerOTGCard is the one method locked on
 * this object.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public final class OTGCardReader implements IOTGCardReader {

    public enum READER_STATUS {READ_START, READ_SUCCESS, READ_FAILED}

    ;

    /**
     * Set by the constructor, which throws IllegalStateException if reflective
     * construction fails.
     */
    private IOTGCardReader ipl;
    /**
     * Initialized before the constructor body, so the setContext call at the end of the
     * constructor always has a launcher.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    public String getCardInfo() {

        return ipl.getCardInfo();
    }

    public void OnDestroy() {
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
    public void setKey(String newKey) {
        ipl.setKey(newKey);
    }

    @Override
    public String getApplicationPath() {

        return ipl.getApplicationPath();
    }

    ;

    /**
     * Only this method is synchronized, so two registrations on one reader cannot overlap, while
     * all other calls run unlocked.
     */
    public synchronized boolean registerOTGCard() {
        return ipl.registerOTGCard();
    }

    @Override
    public String getSerialNumber() {
        return ipl.getSerialNumber();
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
    public void setServerAddress(String strServerAddr) {
        ipl.setServerAddress(strServerAddr);
        // Follows the implementation update; if the implementation throws, the launcher is not
        // changed.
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

    @Override
    public boolean writeSimCard(String TargetIMSI, String ServerNumber) {
        return ipl.writeSimCard(TargetIMSI, ServerNumber);
    }

    @Override
    public int readSimICCID(byte[] recvData) {
        return ipl.readSimICCID(recvData);
    }

    /**
     * Requires a public (Handler, Context) constructor, and reflection errors are rethrown as IllegalStateException.
     */
    public OTGCardReader(Handler handler, Context mContext) {
        // Only the five reflection exceptions below are converted; anything else from this lookup
        // or from the cast propagates unchanged.
        Class mClass = SdkLoader.getInstance().findImplementation(mContext, IOTGCardReader.class);
        try {
            ipl = (IOTGCardReader) mClass.getConstructor(Handler.class, Context.class).newInstance(handler, mContext);
        } catch (IllegalArgumentException e) {
            // The cause is kept, so the reflection error, or for InvocationTargetException the
            // constructor's own exception inside it, shows in the stack trace.
            throw new IllegalStateException("Cannot create IOTGCardReader implementation", e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Cannot create IOTGCardReader implementation", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot create IOTGCardReader implementation", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create IOTGCardReader implementation", e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot create IOTGCardReader implementation", e);
        }
        // Runs only once the implementation has been created.
        sdkLauncher.setContext(mContext);
    }
}
