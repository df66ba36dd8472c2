package jp.ksksue.driver.serial;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the FTDI USB-serial driver (jp.ksksue.driver.serial.FTDriver), called members only.
 * No FTDI device is served here: begin finds no port and fails, so nothing is connected, read
 * returns no bytes and write fails.
 */
public class FTDriver {
    private final UsbManager manager;
    private PendingIntent permissionIntent;
    private boolean connected;

    public FTDriver(UsbManager manager) {
        this.manager = manager;
    }

    public void setPermissionIntent(PendingIntent pi) {
        this.permissionIntent = pi;
    }

    public boolean begin(int baudrate) {
        connected = false;
        return false;
    }

    public void end() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public int read(byte[] buf) {
        return 0;
    }

    public int write(byte[] buf, int length) {
        return -1;
    }

    public void usbAttached(Intent intent) {
    }

    public void usbDetached(Intent intent) {
        connected = false;
    }
}
