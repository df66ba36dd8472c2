/*
 * Takes a driver through setDriver and is released with close.
 */
package com.pelvobex.reader.transport2;

import com.pelvobex.reader.driver.Driver;

public interface Transport {
    void setDriver(Driver driver);

    void close();
}
