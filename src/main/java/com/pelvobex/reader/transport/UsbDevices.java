/*
 * Returns the USB devices currently attached, read from UsbManager.getDeviceList into a new list;
 * on versions below API 12 the list is empty.
 */
package com.pelvobex.reader.transport;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class UsbDevices
{
    public static List listDevices(Context context)
    {
        List devices = new ArrayList();
        devices.clear();
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap deviceMap;
        if(Build.VERSION.SDK_INT >= 12)
        	deviceMap = manager.getDeviceList();
        else
    	{
    		Log.e("", "sdk version must >=12");
    		deviceMap = null;
    	}
        
        UsbDevice device;
        if(deviceMap != null)
        {
            Log.v("", "found " + deviceMap.size() + " usb devices");
            
            // Each pass reads the next device in the loop body and adds it in the update clause,
            // so every map value is added once, in the HashMap's iteration order, which is not
            // fixed.
            for(Iterator iterator = deviceMap.values().iterator(); iterator.hasNext(); devices.add(device))
                device = (UsbDevice)iterator.next();

            
            return devices;
        }
        else
        	return devices;
    }
}
