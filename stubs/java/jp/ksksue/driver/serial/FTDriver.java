package jp.ksksue.driver.serial;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the FTDI USB-serial driver (jp.ksksue.driver.serial.FTDriver), called members only.
 * begin opens the first FTDI device (vendor 0x0403) that the UsbManager lists and claims its
 * interface; write and read are bulk transfers on its OUT and IN endpoints, read leaving out the
 * two modem-status bytes that start each IN packet; end closes it. The baud rate is not set.
 */
public class FTDriver {
    private final UsbManager manager;
    private PendingIntent permissionIntent;
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint in, out;

    public FTDriver(UsbManager manager) {
        this.manager = manager;
    }

    public void setPermissionIntent(PendingIntent pi) {
        this.permissionIntent = pi;
    }

    public boolean begin(int baudrate) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != 0x0403)
                continue;
            UsbInterface intf = device.getInterface(0);
            connection = manager.openDevice(device);
            if (connection == null || !connection.claimInterface(intf, true)) {
                end();
                return false;
            }
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint ep = intf.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                    else out = ep;
                }
            }
            return true;
        }
        return false;
    }

    public void end() {
        if (connection != null)
            connection.close();
        connection = null;
    }

    public boolean isConnected() {
        return connection != null;
    }

    // Each IN packet (the endpoint's packet size) starts with two modem-status bytes.
    public int read(byte[] buf) {
        UsbDeviceConnection c = connection;
        if (c == null)
            return 0;
        byte[] packets = new byte[buf.length];
        int n = c.bulkTransfer(in, packets, packets.length, 100), size = in.getMaxPacketSize(), len = 0;
        for (int p = 0; p + 2 < n; p += size) {
            int k = Math.min(size, n - p) - 2;
            System.arraycopy(packets, p + 2, buf, len, k);
            len += k;
        }
        return len;
    }

    public int write(byte[] buf, int length) {
        return connection.bulkTransfer(out, buf, length, 1000);
    }

    public void usbAttached(Intent intent) {
    }

    public void usbDetached(Intent intent) {
        end();
    }
}
