/*
 * Wraps USB host calls from android.hardware.usb that exist only from API level 12. On older
 * versions each wrapper logs an error and returns a failure value instead of calling the platform:
 * -1 for ids, counts and transfers, null for an endpoint and false for permission.
 */
package com.pelvobex.reader.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public final class UsbCompat
{
    public static int getProductId(UsbDevice device) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return device.getProductId();
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return -1;
    	}
    } 
   
    
    /**
     * From API 12 on, the result is the platform's byte count, which is negative on failure, so
     * callers can treat the -1 from the version check the same way.
     */
    public static int bulkTransfer(UsbDeviceConnection connection, UsbEndpoint endpoint, byte buffer[], int length, int timeout) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return connection.bulkTransfer(endpoint, buffer, length, timeout);
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return -1;
    	}
    } 
    
    public static int getEndpointCount(UsbInterface usbInterface) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return usbInterface.getEndpointCount();
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return -1;
    	}
    }
    
    /**
     * Callers must handle the null that comes back on older versions.
     */
    public static UsbEndpoint getEndpoint(UsbInterface usbInterface, int i) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return usbInterface.getEndpoint(i);
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return null;
    	}
    }
    
    public static boolean hasPermission(UsbManager manager, UsbDevice device) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return manager.hasPermission(device);
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return false;
    	}
    }
    
    public static int getVendorId(UsbDevice device) {
    	if(Build.VERSION.SDK_INT >= 12)
    	{
    		return device.getVendorId();
    	}
    	else
    	{
    		Log.e("", "sdk version must >=12");
    		return -1;
    	}
    }         
}
