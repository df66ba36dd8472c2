package com.pelvobex.testing;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric shadow of UsbDeviceConnection whose bulk transfers reach a reader device stand-in:
 * OUT transfers are answered by {@link #device}, IN transfers return its replies (waiting up to
 * 100 ms). Robolectric's own shadow writes both directions into one pipe. {@link #usbDevice}
 * builds a USB device with one interface and bulk endpoints 0 IN (0x81) and 1 OUT (0x02); for
 * FTDI's vendor id (0x0403) the IN transfers come as FTDI packets, each led by two modem-status bytes.
 * A closed connection's IN transfers fail.
 */
@Implements(value = UsbDeviceConnection.class, isInAndroidSdk = false)
public class ShadowReaderUsb extends ShadowUsbDeviceConnection {
    public static volatile SydReaderDevice device;
    private static volatile boolean ftdi;
    private static final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private volatile boolean closed;

    public static UsbDevice usbDevice(int vendorId, int productId) {
        ftdi = vendorId == 0x0403;
        UsbInterface intf = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "reader", 0x80, 50);
        conf.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId, 0, 0, 0, "SYD", "reader",
                "1.0", new UsbConfiguration[]{conf}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The timeout argument is ignored: an IN transfer waits at most 100 ms. Android waits up
        // to the given timeout, where 0 means no limit.
        synchronized (replies) {
            // OUT transfers still succeed after close here, while Android returns -1 on a closed
            // connection.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] r = device.answer(buffer, length);
                replies.write(r, 0, r.length);
                replies.notifyAll();
                return length;
            }
            if (replies.size() == 0) {
                try {
                    replies.wait(100);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            if (closed) // a closed connection's read (a reader thread still polling) takes nothing
                return -1;
            byte[] all = replies.toByteArray();
            int n = 0, off = 0;
            if (!ftdi) {
                n = off = Math.min(length, all.length);
                System.arraycopy(all, 0, buffer, 0, n);
            } else {
                do { // an FTDI IN packet: modem status 01 60, then up to 62 data bytes
                    int k = Math.min(Math.min(endpoint.getMaxPacketSize(), length - n) - 2, all.length - off);
                    buffer[n] = 0x01;
                    buffer[n + 1] = 0x60;
                    System.arraycopy(all, off, buffer, n + 2, k);
                    off += k;
                    n += k + 2;
                } while (off < all.length && length - n > 2);
            }
            replies.reset();
            replies.write(all, off, all.length - off);
            return n;
        }
    }
}
