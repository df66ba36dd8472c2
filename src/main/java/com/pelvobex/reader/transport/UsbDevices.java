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
    /**
     * Returns every attached USB device, or an empty list below API level 12; the list is never
     * null.
     */
    public static List listDevices(Context context)
    {
        List devicelist = new ArrayList();
        devicelist.clear();
        UsbManager usbmanager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap usbdevicemap;
        if(Build.VERSION.SDK_INT >= 12)
        	usbdevicemap = usbmanager.getDeviceList();
        else
    	{
    		Log.e("", "sdk version must >=12");
    		usbdevicemap = null;
    	}
        
        UsbDevice usbdevice;
        if(usbdevicemap != null)
        {
            Log.v("", "found " + usbdevicemap.size() + " usb devices");
            
            // The device is added in the loop's update step, after the body assigns it.
            for(Iterator iterator = usbdevicemap.values().iterator(); iterator.hasNext(); devicelist.add(usbdevice))
                usbdevice = (UsbDevice)iterator.next();

            
            return devicelist;
        }
        else
        	return devicelist;
    }
}
