/*
 * Wraps the serial-port reader implementation that SdkLoader finds for the Context, builds it
 * reflectively in the constructor, and forwards each ISerialPortReader call to it; Open also
 * writes a debug log line. The private SdkUpdateLauncher only receives the Context, since this
 * interface has no server settings.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public class SerialPortReader implements ISerialPortReader {

    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    @Override
    public void Close() {
        ipl.Close();
    }

    @Override
    public void OnDestroy() {
        ipl.OnDestroy();
    }

    @Override
    public boolean Open(String sp) {
        // Logged with an empty tag before the port is opened, whatever the outcome.
        Log.d("", "imp OpenPort");
        return ipl.Open(sp);
    }

    @Override
    public int readSimICCID(byte[] recvData) {
        return ipl.readSimICCID(recvData);
    }

    @Override
    public boolean writeSimCard(String targetIMSI, String ServerNumber) {
        return ipl.writeSimCard(targetIMSI, ServerNumber);
    }

    /**
     * Set by the constructor; construction fails if the implementation cannot be built.
     */
    private ISerialPortReader ipl;

    /**
     * A missing (Handler, Context) constructor or constructor failure is printed, and then an
     * IllegalStateException is thrown.
     */
    public SerialPortReader(Handler handler, Context mContext) {
        // The returned class must declare a public (Handler, Context) constructor for
        // getConstructor to find it.
        Class mClass = SdkLoader.getInstance().findImplementation(mContext,
                ISerialPortReader.class);
        try {
            ipl = (ISerialPortReader) mClass.getConstructor(Handler.class,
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
        // Executed before the null check, so the launcher gets the Context even when construction
        // failed.
        sdkLauncher.setContext(mContext);
        if (ipl == null) {
            throw new IllegalStateException("ISerialPortReader implementation could not be constructed");
        }
    }
}
