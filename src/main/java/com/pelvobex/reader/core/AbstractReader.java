/*
 * Base for readers that hold one driver and at most one transport; subclasses supply the driver,
 * and the open and connected queries are answered by it.
 */
package com.pelvobex.reader.core;

import com.pelvobex.reader.driver.Connection;
import com.pelvobex.reader.transport2.Transport;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractReader extends ReaderBase {
    private AtomicBoolean opened = new AtomicBoolean(false);
    private Transport transport;

    /**
     * Prefixes the hex of 1, that is "1", and returns String.hashCode of the result, so "10|2" is
     * hashed as "110|2".
     */
    public static int keyHash(String str) {
        final int TRANSPORT_FLAG = 1;
        String key = new StringBuilder(Integer.toHexString(TRANSPORT_FLAG)).append(str).toString();
        return key.hashCode();
    }

    public abstract Connection getDriver();

    public final int loadTransport(Class<?> cls) {
        if (transport != null) {
            transport.close();
        }
        try {
            transport = (Transport) cls.newInstance();
        } catch (Exception e1) {
            e1.printStackTrace();
            // The previous transport has already been closed at this point, and after this failure
            // the field still refers to it.
            return -1;
        }
        transport.setDriver(getDriver());
        return 0;
    }

    protected final void setDeviceKey(String str) {
        super.setCode(keyHash(str));
    }

    public final boolean isOpened() {
        return getDriver().isOpened();
    }

    public final boolean isConnected() {
        return getDriver().isConnected();
    }

    public final Transport getTransport() {
        return transport;
    }
}
