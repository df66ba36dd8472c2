/*
 * Adds an open and close lifecycle to DriverBase: open connects the device and starts the read
 * loop, and close stops both.
 */
package com.pelvobex.reader.driver;

public abstract class ManagedDriver extends DriverBase implements Connection {
    private boolean opened = false;

    public final boolean isOpened() {
        return opened;
    }

    public final boolean isConnected() {
        return isLoopRunning();
    }

    /**
     * 底层驱动，开启和设备联系的控制渠道
     *
     * @return 开启成功返回0
     */
    protected abstract int openDevice();

    /**
     * 底层驱动，关闭和设备联系的控制渠道
     */
    protected abstract int closeDevice();

    public synchronized final int open() {
        if (this.isLoopRunning()) {
            return 0;
        }

        int openResult = this.openDevice();
        if (openResult == 0) {
            this.start();
            this.awaitRunning();
            // Set once openDevice succeeds, even if awaitRunning timed out before the loop
            // started.
            this.opened = true;
        }
        return openResult;
    }

    public synchronized final int close() {
        // The stop request makes the loop exit at its next state check, closeDevice also makes
        // readRaw return -1, and awaitStopped then waits up to about 550 ms.
        this.requestStop();
        this.closeDevice();
        this.awaitStopped();
        this.opened = false;
        return 0;
    }

}
