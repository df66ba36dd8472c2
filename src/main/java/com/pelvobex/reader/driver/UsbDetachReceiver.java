/*
 * Broadcast receiver registered by UsbDriver that marks the driver disconnected when a USB device
 * with the same vendor and product ids is detached, which makes its readRaw return -1 and ends the
 * read loop.
 */
package com.pelvobex.reader.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.pelvobex.reader.transport.UsbCompat;

final class UsbDetachReceiver extends BroadcastReceiver {
    final UsbDriver driver;

    UsbDetachReceiver(UsbDriver usbDriver) {
        super();
        this.driver = usbDriver;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice device;
        String action = intent.getAction();
        // Attach broadcasts and every other action fall through and are ignored.
        if (!"android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                device = (UsbDevice) intent.getParcelableExtra("device");
                // Matching is by vendor and product id only, not by the device instance.
                if (UsbCompat.getVendorId(device) != UsbCompat.getVendorId(driver.usbDevice)
                        || UsbCompat.getProductId(device) != UsbCompat.getProductId(driver.usbDevice)) {
                    return;
                }
                driver.disconnected = true;
                return;
            }
        }
    }
}
