/*
 * Exchanges commands with a USB device through one bulk OUT and one bulk IN endpoint. The
 * constructor takes interface 0, uses its endpoint 1 for output and endpoint 0 for input, opens
 * the device and claims the interface. exchange() pads a command to 64 bytes and writes it with up
 * to three attempts. It then reads 64-byte packets, using the first two bytes of the first packet
 * as the total length to decide how many more to read. exchange, receive, isErrorFrame and close
 * share the instance lock, so one exchange's packets never interleave with another's.
 */
package cn.com.ralvivan.sdkdefault.socket;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;

import java.util.Arrays;

public class UsbReader {

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    private int vendorId;

    private int productId;

    public UsbReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;

        usbInterface = this.usbDevice.getInterface(0);
        outEndpoint = usbInterface.getEndpoint(1);
        inEndpoint = usbInterface.getEndpoint(0);
        vendorId = usbDevice.getVendorId();
        productId = usbDevice.getProductId();
        // openDevice returns null when the device cannot be opened, for example without USB
        // permission, and claimInterface would then throw.
        connection = this.usbManager.openDevice(usbDevice);
        // Passing true forces a kernel driver bound to the interface to detach so the claim
        // succeeds.
        connection.claimInterface(usbInterface, true);
    }

    /**
     * True when the first four bytes match either fixed error frame; a reply shorter than four
     * bytes is zero-padded by copyOfRange before comparing.
     */
    private synchronized boolean isErrorFrame(byte[] data) {
        boolean result = false;
        byte[] ERROR_FRAME2100 = new byte[]{0x05, 0, 0x6D, 0};
        byte[] ERROR_FRAME2400 = new byte[]{3, 0, (byte) 0xF0, 0};
        result = Arrays.equals(ERROR_FRAME2100, Arrays.copyOfRange(data, 0, 4)) || Arrays.equals(ERROR_FRAME2400, Arrays.copyOfRange(data, 0, 4));
        return result;
    }

    /**
     * One bulk IN read with a 3000 ms timeout; the result is the byte count, or negative on
     * failure or timeout.
     */
    private synchronized int receive(byte[] buffer) {

        int len = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 3000);
        return len;
    }

    /**
     * Null when the device was never opened or getSerial throws.
     */
    public String getSerial() {
        String seruid = null;
        try {
            if (null != connection) {
                seruid = connection.getSerial();
            }
        } catch (Exception ex) {
            // 异常忽略，返回值为NULL
        }
        return seruid;
    }

    /**
     * Returns the reply packets joined, or null in four cases: no write reports exactly 64 bytes,
     * the command starts with the excluded prefix, the first read fails or is empty, or that read
     * is an error frame.
     */
    public synchronized byte[] exchange(byte[] data) {
        int len = 64;

        // Example: a 10-byte command becomes 64 bytes with the last 54 zero; a command of 64 bytes
        // or more is sent unchanged.
        if (data.length < len) {
            byte[] data2 = new byte[len];
            Arrays.fill(data2, (byte) 0);
            for (int i = 0; i < data.length; i++) {
                data2[i] = data[i];
            }
            data = data2;
        }
        Long st_0 = System.nanoTime();
        byte[] pck = new byte[64];
        byte[] buffer = null;
        Arrays.fill(pck, (byte) 0x00);
        len = connection.bulkTransfer(outEndpoint, data, data.length, 3000);
        // 若返回不等于64需要重传，最多再传两次
        if (len != 64) {
            len = connection.bulkTransfer(outEndpoint, data, data.length, 3000);
        }
        if (len != 64) {
            len = connection.bulkTransfer(outEndpoint, data, data.length, 3000);
        }
        // A command longer than 64 bytes makes bulkTransfer report more than 64, so it also skips
        // the read and yields null; for a command starting with these seven bytes no reply is
        // read.
        if (len == 64 && !Arrays.equals(Arrays.copyOfRange(data, 0, 7), new byte[]{0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69})) {
            len = connection.bulkTransfer(inEndpoint, pck, pck.length, 3000);
            Long st_1 = System.nanoTime();

            if (len < 0 || len == 0 || isErrorFrame(pck)) {
                return buffer;
            }
            // The first two bytes give the total reply length, converted by
            // ByteUtils2.bytesToShort. Example: 150 leaves 86 after the first packet, and two more
            // packets are read (86 to 22 to -42), giving 192 bytes, so callers must trim using the
            // header.
            len = ByteUtils2.bytesToShort(new byte[]{pck[0], pck[1]});
            if (len - 64 > 0) {
                buffer = pck;
                len = len - 64;
                do {
                    pck = new byte[64];
                    // A failed or timed-out follow-up read ends the loop and returns the packets
                    // gathered so far, which is shorter than the header says.
                    if (receive(pck) > 0) {
                        buffer = cn.com.ralvivan.sdkdefault.helper.ByteUtils2.concat(buffer, pck);
                        len = len - 64;
                    } else {
                        break;

                    }
                } while (len > 0);
            } else {
                // A length of 64 or less, including zero or negative values, returns the single
                // 64-byte packet.
                buffer = pck;
            }
        }
        return buffer;
    }

    /**
     * The connection field stays set after closing, so later calls reach a closed connection.
     */
    public synchronized void close() {
        connection.close();
    }
}
