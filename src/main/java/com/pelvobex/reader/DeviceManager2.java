/*
 * Keeps one process-wide registry of reader objects keyed by an integer code and rebuilds it from
 * the USB devices attached at call time. getInstance creates the registry lazily with the
 * application context. listDevices then wraps each attached device in a UsbReader, replacing
 * cached readers that are not open, and findReader or getDeviceType pick from that list by product
 * and vendor id. isDeviceReady reopens a cached reader's driver on demand. Because listing closes
 * cached readers that are open and connected, calling findReader or getDeviceType while a reader
 * is in use shuts its driver.
 */
package com.pelvobex.reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.SparseArray;

import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.reader.util.ApplicationHolder;
import com.pelvobex.reader.core.AbstractReader;
import com.pelvobex.reader.core.UsbReader;
import com.pelvobex.reader.transport.BluetoothScanner;
import com.pelvobex.reader.transport.UsbDevices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 描述： 设备管理类
 */
public final class DeviceManager2
{
    /**
     * Shared singleton, set once by getInstance and never cleared.
     */
    private static DeviceManager2 instance = null;

    private final boolean enabled = true;
    /**
     * Guards initialize so the map is cleared and the scanner created only on the first call.
     */
    private boolean initialized = false;

    private Context context;
    private BluetoothScanner scanner;
    /**
     * Maps a reader's code to its AbstractReader; cacheDevice writes entries under getCode() and
     * listDevices reads them under the value UsbReader.keyOf returns.
     */
    private SparseArray devices = new SparseArray();

    public DeviceManager2()
    {
    }

    public static DeviceManager2 getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceManager2();
            // The context must be set before initialize and listDevices run; if the application
            // holder yields null, listDevices returns an empty list.
            instance.context = ApplicationHolder.getApplication();
            instance.initialize();
        }
        return instance;
    }

    private void initialize()
    {
        if (!initialized && enabled)
        {
            devices.clear();
            scanner = BluetoothScanner.create(context);
            initialized = true;
        }
    }

    /**
     * Returns only readers created in this call: a device whose cached reader is still open after
     * the close attempt is left out, and devices for which keyOf gives -1 are skipped. Example:
     * with two attached devices, one unseen and one cached with its driver open but not connected,
     * the list holds just the new wrapper for the unseen one.
     */
    private List listDevices()
    {
        List deviceList = new ArrayList();
        deviceList.clear();

        if (context != null)
        {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            List devices = new ArrayList();
            devices.clear();

            List usbDevices = UsbDevices.listDevices(context);
            if (usbDevices.size() > 0)
            {
                for (Iterator iterator = usbDevices.iterator(); iterator.hasNext();)
                {
                    UsbDevice device = (UsbDevice) iterator.next();
                    int deviceid = UsbReader.keyOf(device);
                    if (deviceid != -1)
                    {
                        UsbReader reader = (UsbReader) getDevice(deviceid);
                        if (reader != null)
                        {
                            // Closing first lets the isOpened check below replace the reader with
                            // a fresh wrapper for the same device.
                            if (reader.isOpened() && reader.isConnected())
                                reader.getDriver().close();

                            if (!reader.isOpened())
                            {
                                reader = new UsbReader(context, manager, device);
                                cacheDevice(reader);
                                deviceList.add(reader);
                            }
                        }
                        else
                        {
                            reader = new UsbReader(context, manager, device);
                            cacheDevice(reader);
                            deviceList.add(reader);
                        }
                    }
                }
            }
        }
        return deviceList;
    }

    public final AbstractReader getDevice(int deviceid)
    {
        return (AbstractReader) devices.get(deviceid);
    }

    /**
     * Rescans on each call, so it also closes connected readers, and returns the first match or
     * null.
     */
    public final UsbReader findReader()
    {
        for (Iterator iterator = listDevices().iterator(); iterator.hasNext();)
        {
            UsbReader reader = (UsbReader) iterator.next();
            DebugLog.error("", "deviceid =" + (String.valueOf(reader.getProductId()) + "devicepid =" + String.valueOf(reader.getVendorId())));
            if (reader.getProductId() == 0x5678 && reader.getVendorId() == 0x1434)
                return reader;
        }

        return null;
    }

    /**
     * Stores the proxy unless a reader under the same code stays open after an attempt to close
     * it; in that case the old entry is kept and the proxy is dropped.
     */
    private void cacheDevice(AbstractReader proxy)
    {
        AbstractReader device = (AbstractReader) devices.get(proxy.getCode());
        if (device == null)
            devices.put(proxy.getCode(), proxy);
        else
        {
            if (device.isOpened() && device.isConnected())
                device.getDriver().close();

            if (!device.isOpened())
                devices.put(proxy.getCode(), proxy);
        }
    }

    public final boolean isDeviceReady(int deviceid)
    {
        boolean ready = false;
        AbstractReader proxy = getDevice(deviceid);
        if (proxy != null)
        {
            // A connected driver counts as ready without reopening.
            if (proxy.getDriver().isConnected())
                ready = true;
            else
            {
                if (proxy.isOpened())
                    proxy.getDriver().close();

                // Success is judged only by open() returning 0; any other value leaves ready
                // false.
                if (proxy.getDriver().open() == 0)
                    ready = true;
            }
        }

        return ready;
    }

    /**
     * Returns 1 for the 0x5678/0x1434 pair, 0 for the 0x6001/0x403 pair, and -1 when no listed
     * reader matches; the first match wins.
     */
    public final int getDeviceType()
    {
        for (Iterator iterator = listDevices().iterator(); iterator.hasNext();)
        {
            // Only readers created by this scan are tested, so a device whose cached reader is
            // still open is not counted.
            UsbReader reader = (UsbReader) iterator.next();
            DebugLog.error("", "tkw deviceid =" + (String.valueOf(reader.getProductId()) + "devicepid =" + String.valueOf(reader.getVendorId())));
            if (reader.getProductId() == 0x5678 && reader.getVendorId() == 0x1434)
                return 1;
            if (reader.getProductId() == 0x6001 && reader.getVendorId() == 0x403)
                return 0;
        }

        return -1;
    }
}
