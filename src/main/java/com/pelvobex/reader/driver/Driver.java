/*
 * Byte-level send and receive plus a check whether the background read loop is running.
 */
package com.pelvobex.reader.driver;

public interface Driver {

    int receive(byte[] cache_buff);

    boolean send(byte[] send_buff, int len);

    boolean isLoopRunning();
}
