/*
 * Reader for one Android USB device: the constructor derives the reader's code from the device's
 * vendor and product ids, then creates the UsbDriver that serves as its connection. keyOf computes
 * the same code from a bare UsbDevice, so a device can be matched to an existing reader.
 */
package com.pelvobex.reader.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelvobex.reader.driver.Connection;
import com.pelvobex.reader.driver.UsbDriver;
import com.pelvobex.reader.transport.UsbCompat;

public final class UsbReader extends AbstractReader {
    private UsbDevice device;
    private Connection driver;

    public UsbReader(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        this.device = usbDevice;
        String str = new StringBuilder(Integer.toHexString(UsbCompat.getVendorId(usbDevice)))
                .append("|").append(Integer.toHexString(UsbCompat.getProductId(usbDevice)))
                .toString();
        // The key is set before the driver exists; for vendor 0x10 and product 0x2 it is "10|2".
        super.setDeviceKey(str);
        this.driver = new UsbDriver(this, context, usbManager, usbDevice);
    }

    public static int keyOf(Object obj) {
        // Anything other than a UsbDevice yields -1.
        return obj instanceof UsbDevice ? keyHash(deviceIdentity((UsbDevice) obj)) : -1;
    }

    private static String deviceIdentity(UsbDevice usbDevice) {
        return new StringBuilder(Integer.toHexString(UsbCompat.getVendorId(usbDevice)))
                .append("|").append(Integer.toHexString(UsbCompat.getProductId(usbDevice))).toString();
    }

    @Override
    public final Connection getDriver() {
        return driver;
    }

    public final int getProductId() {
        return UsbCompat.getProductId(device);
    }

    public final int getVendorId() {
        return UsbCompat.getVendorId(device);
    }

}
