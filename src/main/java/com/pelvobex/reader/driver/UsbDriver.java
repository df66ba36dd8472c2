/*
 * Connects to one Android USB device through bulk transfers. openDevice waits for user permission,
 * claims interface 0, picks its endpoints, opens the connection and registers a detach receiver;
 * the read loop inherited from DriverBase then calls readRaw, and send calls writeRaw. closeDevice
 * reverses this, and the disconnected flag, set by closeDevice or the detach receiver, is what
 * makes readRaw report -1 and end the loop.
 */
package com.pelvobex.reader.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.reader.core.UsbReader;
import com.pelvobex.reader.transport.UsbCompat;
import com.pelvobex.reader.util.HexUtil;

public final class UsbDriver extends ManagedDriver {
    /**
     * Passed only to requestPermission; whether permission was granted is learned by polling.
     */
    private PendingIntent permissionIntent;
    /**
     * Guards against registering or unregistering the detach receiver twice.
     */
    private boolean receiverRegistered = false; // UsbDetachReceiver

    private UsbReader reader;
    private Context context;
    private UsbManager usbManager;
    UsbDevice usbDevice;

    BroadcastReceiver detachReceiver = new UsbDetachReceiver(this);
    /**
     * Reset to false on each successful openDevice; while true, readRaw returns -1.
     */
    boolean disconnected = false;

    private UsbDeviceConnection connection;

    private UsbEndpoint inEndpoint;

    private UsbEndpoint outEndpoint;

    private String statusMessage;

    public UsbDriver(UsbReader usbReader, Context context, UsbManager usbManager,
            UsbDevice usbDevice) {
        this.reader = usbReader;
        // The application context is kept for receiver registration; the permission intent below
        // is built from the context as passed.
        this.context = context.getApplicationContext();
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        // intent for the permission request
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                "com.android.example.USB_PERMISSION"), 0);
    }

    /**
     * Asks for permission once if it is missing, then rechecks every 200 ms; it gives up after 46
     * waits, about 9.2 s, and blocks the calling thread, which inside open holds the driver's
     * lock.
     */
    private boolean ensurePermission(UsbManager usbManager, UsbDevice usbDevice) {
        boolean permissionReady = UsbCompat.hasPermission(usbManager, usbDevice);
        if (!permissionReady) {
            PendingIntent intent = this.permissionIntent;
            if (Build.VERSION.SDK_INT >= 12) {
                usbManager.requestPermission(usbDevice, intent);
            } else {
                Log.e("", "sdk version must >=12");
            }
        }
        int timeout = 0;
        while (!permissionReady) {
            if (UsbCompat.hasPermission(usbManager, usbDevice)) {
                permissionReady = true;
                break;
            }
            try {
                Thread.sleep(200L);
                timeout += 200;
                if (timeout > 9000) {
                    break;
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                break;
            }
        }
        return permissionReady;
    }

    @Override
    protected final int writeRaw(byte[] sendBuffer, int start, int length) {
        if (connection == null) {
            return -1;
        } else {
            // A non-zero start is turned into a copy of just the slice, because the transfer below
            // always reads from index 0.
            if (start != 0) {
                byte[] tempData = new byte[length];
                System.arraycopy(sendBuffer, start, tempData, 0, length);
                sendBuffer = tempData;
            }
            // 64，usb一次发送的最大缓冲
            int s;
            // At most 64 bytes go out per call with a 3000 ms timeout; the returned count lets
            // DriverBase.send resend the rest, and a negative result stops it.
            if (length > 64) {
                DebugLog.verbose("", "Compat send:" + HexUtil.toHexString(sendBuffer, 64));
                s = UsbCompat.bulkTransfer(connection, outEndpoint, sendBuffer, 64, 3000);
            } else {
                DebugLog.verbose("", "Compat send:" + HexUtil.toHexString(sendBuffer, length));
                s = UsbCompat.bulkTransfer(connection, outEndpoint, sendBuffer, length, 3000);
            }
            DebugLog.info("", "Compat.bulkTransfer " + s);
            return s;
        }
    }

    @Override
    protected final int readRaw(byte[] cacheBuffer) {
        // This is the only case in which readRaw returns -1, which ends the read loop.
        if (connection == null || disconnected) {
            return -1;
        } else {
            // 64，usb一次读取的最大缓冲
            int c = UsbCompat.bulkTransfer(connection, inEndpoint, cacheBuffer, 64, 1000);
            // The read above takes up to 64 bytes with a 1000 ms timeout; a failed or timed-out
            // transfer is reported as 0 bytes, so the loop sleeps and retries instead of stopping.
            if (c < 0) {
                c = 0;
            } else {
                DebugLog.verbose("", "Compat recv:" + HexUtil.toHexString(cacheBuffer, c));
            }
            return c;
        }
    }

    @Override
    protected final int openDevice() {
        if (connection != null) {
            DebugLog.warn("", "mConnection!=null");
        }
        UsbDevice device = usbDevice;
        boolean permission = ensurePermission(usbManager, usbDevice);
        if (!permission) {
            statusMessage = "hasPermission false";
            return -1;
        }
        int interfaceCount;
        if (Build.VERSION.SDK_INT >= 12) {
            interfaceCount = device.getInterfaceCount();
        } else {
            Log.e("", "sdk version must >=12");
            interfaceCount = -1;
        }
        if (interfaceCount <= 0) {
            statusMessage = "Interface Count err";
            return -1;
        }
        DebugLog.info("", "InterfaceCount" + device.getInterfaceCount());

        UsbInterface intf;
        if (Build.VERSION.SDK_INT >= 12) {
            // Only the first interface is used, even when the device reports several.
            intf = device.getInterface(0);
        } else {
            Log.e("", "sdk version must >=12");
            intf = null;
        }

        DebugLog.info("", "endpoint count" + intf.getEndpointCount());
        if (UsbCompat.getEndpointCount(intf) <= 0) {
            DebugLog.error("", "found " + UsbCompat.getEndpointCount(intf) + " endpoint");
            statusMessage = "could not find endpoint";
            return -1;
        }
        // endpoint 0有可能是out，有可能是in，还得调试
        UsbEndpoint epIn = UsbCompat.getEndpoint(intf, 0);
        // With a single endpoint, the same endpoint serves both directions.
        UsbEndpoint epOut = UsbCompat.getEndpointCount(intf) > 1 ? UsbCompat.getEndpoint(intf, 1)
                : UsbCompat.getEndpoint(intf, 0);

        UsbDeviceConnection connection;
        if (Build.VERSION.SDK_INT >= 12) {
            connection = usbManager.openDevice(device);
        } else {
            Log.e("", "sdk version must >=12");
            connection = null;
        }
        if (connection == null) {
            statusMessage = "open FAIL";
            this.connection = null;
            return -1;
        }
        boolean claimed;
        if (Build.VERSION.SDK_INT >= 12) {
            // force is true, so a kernel driver bound to the interface is detached first.
            claimed = connection.claimInterface(intf, true);
        } else {
            Log.e("", "sdk version must >=12");
            claimed = false;
        }
        if (claimed) {
            // Fields are filled only after the claim succeeds, and disconnected is cleared so the
            // next read loop is not ended at once.
            this.connection = connection;
            this.inEndpoint = epIn;
            this.outEndpoint = epOut;
            disconnected = false;
            Context c = this.context;
            // The receiver is registered once per open cycle; closeDevice unregisters it and
            // clears the flag.
            if (!receiverRegistered) {
                BroadcastReceiver r = this.detachReceiver;
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                filter.addAction("android.hardware.usb.action.USB_STATE");
                c.registerReceiver(r, filter);
                receiverRegistered = true;
            }
            return 0;
        } else {
            statusMessage = "open FAIL";
            this.connection = null;
            return -1;
        }
    }

    protected final int closeDevice() {

        // When no connection is open nothing happens, so a second close does nothing.
        if (connection != null) {
            // Set first so a read loop still running sees -1 from readRaw on its next pass.
            disconnected = true;
            Context c = context;
            if (receiverRegistered) {
                BroadcastReceiver r = detachReceiver;
                try {
                    // An unregister failure is only logged, and the flag is cleared regardless.
                    c.unregisterReceiver(r);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                receiverRegistered = false;
            }
            UsbDeviceConnection connection = this.connection;
            if (Build.VERSION.SDK_INT >= 12) {
                connection.close();
            } else {
                Log.e("", "sdk version must >=12");
            }
            this.connection = null;
        }
        return 0;
    }
}
