/*
 * Channel that forwards send and receive to whatever driver was set, returning 0 when none is.
 */
package com.pelvobex.reader.transport2;

import android.util.Log;

import com.pelvobex.reader.util.HexUtil;
import com.pelvobex.reader.channel.Channel;
import com.pelvobex.reader.channel.ChannelHolder;
import com.pelvobex.reader.driver.Driver;

public class TransportChannel implements Channel, Transport {

    private ChannelHolder adapter = new ChannelHolder(this);
    private Driver driver;

    @Override
    public final int receive(byte[] data) {
        int size = 0;
        if (driver != null) {
            size = driver.receive(data);
        }
        return size;
    }

    @Override
    public final int send(byte[] data, int dataLen) {
        // Reports either the full length or 0; a partial write by the driver counts as 0.
        int sendSize = 0;
        if (driver != null) {
            Log.d("","send:"+ HexUtil.toHexString(data,dataLen));
            if (driver != null && driver.send(data, dataLen)) {
                sendSize = dataLen;
            }
        }
        return sendSize;
    }

    @Override
    public final void close() {
        // Only drops the reference; the driver is not closed here, and later calls return 0.
        driver = null;
    }

    @Override
    public final void setDriver(Driver driver) {
        this.driver = driver;
    }

}
