/*
 * Connects to a card reader over USB OTG, either through an FTDriver serial link or through a
 * UsbHost. The constructor builds the permission PendingIntent, the driver and the host.
 * registerOtgCard then registers a UsbStateReceiver for permission, attach and detach broadcasts
 * and connects. The static usbVersion, shared with that receiver, selects the path: -1 unknown, 0
 * FTDriver, 1 UsbHost. readCard ends the driver and unregisters the receiver after every read, so
 * a later registerOtgCard registers a new receiver.
 */
package com.pelvobex.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.SYDReaderHelper;
import com.pelvobex.SYDReader.UsbHost;

import jp.ksksue.driver.serial.FTDriver;

public class SYDotgReaderHelper extends SYDReaderHelper {
    static int usbVersion = -1;
    FTDriver ftDriver;
    private Context context2;
    private PendingIntent permissionIntent;
    private UsbManager usbManager;
    UsbHost usbHost2 = null;
    private boolean registered = false;
    BroadcastReceiver receiver = null;

    public SYDotgReaderHelper(Handler handler, Context context) {
        super(handler, context);
        setmGetIdInfoMethod(2);
        this.context2 = context;
        // Permission broadcasts carry this action, which UsbStateReceiver matches to start
        // connecting once access is granted.
        this.permissionIntent = PendingIntent.getBroadcast(this.context2, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        this.usbManager = (UsbManager) this.context2.getSystemService("usb");
        this.ftDriver = newInstance(this.usbManager);
        this.ftDriver.setPermissionIntent(this.permissionIntent);
        this.usbHost2 = newInstance();
        this.usbHost2.setmFTDriver(this.ftDriver);
        this.usbHost2.setmHandler(handler);
    }

    public void colseR() {
        DebugLog.debug("SYDotgReaderHelper", "子类关闭");
        // Locked so two closes on this helper cannot interleave; nulling the field stops a second
        // unregister and lets registerOtgCard register afresh.
        synchronized (this) {
            this.ftDriver.end();
            if (this.receiver != null) {
                this.context2.unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        }
    }

    public UsbHost newInstance() {
        if (this.usbHost2 == null) {
            this.usbHost2 = new UsbHost();
        }
        return this.usbHost2;
    }

    /**
     * Builds from the usbManager field rather than the parameter; the constructor sets that field
     * just before calling this.
     */
    public FTDriver newInstance(UsbManager usbManager) {
        if (this.ftDriver == null) {
            this.ftDriver = new FTDriver(this.usbManager);
        }
        return this.ftDriver;
    }

    @Override
    public IdentityCardZ readCard() {
        DebugLog.debug("SYDotgReaderHelper", "子类读");
        IdentityCardZ identityCard = super.readCard();
        colseR();
        return identityCard;
    }

    public boolean registerOtgCard() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.example.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // An existing receiver is kept, so repeated calls do not register it twice.
        if (this.receiver == null) {
            this.receiver = new UsbStateReceiver(this);
            this.context2.registerReceiver(this.receiver, intentFilter);
        }
        this.registered = true;
        // The USB version is only looked up while it is still unknown
        if (usbVersion == -1 && (usbVersion = this.usbHost2.getUsbVersion()) == -1) {
            DebugLog.error("init", "no find usb");
        } else {
            this.usbHost2.setmFTDriver(this.ftDriver);
            setmUsbHost(this.usbHost2);
            // After a successful connect the result depends on usbVersion: 0 asks the FTDriver, 1
            // asks the UsbHost, and any other value falls through to false.
            if (this.usbHost2.Connect()) {
                if (usbVersion == 0) {
                    return this.ftDriver.isConnected();
                }
                if (usbVersion == 1) {
                    return this.usbHost2.isConnected();
                }
            } else {
                DebugLog.error("init", "usb connect fail");
                this.usbHost2.close();
                // Resetting to -1 makes the next call look the version up again.
                usbVersion = -1;
            }
        }
        return false;
    }
}
