/*
 * Runs on a new thread after USB permission is granted: waits 50 ms, connects the helper's UsbHost
 * and, on success, installs it as the reader's host.
 */
package com.pelvobex.otg;

import android.os.SystemClock;

final class UsbConnectRunnable implements Runnable {
    final UsbStateReceiver receiver;

    UsbConnectRunnable(UsbStateReceiver usbStateReceiver) {
        this.receiver = usbStateReceiver;
    }

    @Override
    public final void run() {
        SystemClock.sleep(50L);
        if (this.receiver.helper.usbHost2.Connect()) {
            this.receiver.helper.setmUsbHost(this.receiver.helper.usbHost2);
            this.receiver.helper.ftDriver.isConnected();
        }
    }
}
