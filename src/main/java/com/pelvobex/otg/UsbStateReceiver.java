/*
 * Reacts to USB broadcasts for the OTG helper and keeps the shared static usbVersion current. A
 * granted permission starts a connect thread only when the device uses the FTDriver path. An
 * attach looks the version up again and starts the FTDriver for version 0. A detach closes
 * whichever path was active and resets the version to -1.
 */
package com.pelvobex.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.pelvobex.SYDReader.DebugLog;

final class UsbStateReceiver extends BroadcastReceiver {
    final SYDotgReaderHelper helper;

    UsbStateReceiver(SYDotgReaderHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.debug("action", action);
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            if (SYDotgReaderHelper.usbVersion == 0) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false)) {
                        if (usbDevice != null) {
                            // The connect runs on its own thread because UsbConnectRunnable sleeps
                            // before connecting.
                            new Thread(new UsbConnectRunnable(this)).start();
                        }
                    } else {
                        DebugLog.error("denied", "permission denied for device ");
                    }
                }
                return;
            }
            return;
        }
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            DebugLog.error("denied", "begin usbAttached");
            // Attach overwrites the shared version; version 1 only logs here, and an unknown
            // result does nothing further.
            SYDotgReaderHelper.usbVersion = this.helper.usbHost2.getUsbVersion();
            if (SYDotgReaderHelper.usbVersion == 1) {
                DebugLog.error("denied", "new usb");
                return;
            }
            if (SYDotgReaderHelper.usbVersion == 0) {
                DebugLog.error("denied", "old usb");
                // Opens the driver at 115200 baud before handing it the attach intent.
                this.helper.ftDriver.begin(115200);
                this.helper.ftDriver.usbAttached(intent);
                return;
            }
            return;
        }
        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            DebugLog.error("denied", "usbDetached");
            if (SYDotgReaderHelper.usbVersion == 1) {
                this.helper.usbHost2.close();
            } else if (SYDotgReaderHelper.usbVersion == 0) {
                this.helper.ftDriver.usbDetached(intent);
            }
            // Any detach leaves the version unknown, so registerOtgCard looks it up again.
            SYDotgReaderHelper.usbVersion = -1;
        }
    }
}
