/*
 * Driver that also has open and close steps and reports open and connected state.
 */
package com.pelvobex.reader.driver;

public interface Connection extends Driver {
    int close();

    boolean isOpened();

    int open();

    boolean isConnected();
}
