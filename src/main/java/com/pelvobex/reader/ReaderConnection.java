/*
 * Holds the open state for one reader: open finds the matching USB reader, remembers its code,
 * makes sure its driver is ready and binds a TransportChannel as the session. send reads into a
 * buffer through the session, and sendTimed writes a given number of bytes; both return -1 until
 * open succeeds. close drops the open flag and the session and closes the driver.
 */
package com.pelvobex.reader;

import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.reader.core.AbstractReader;
import com.pelvobex.reader.core.UsbReader;
import com.pelvobex.reader.transport2.Transport;
import com.pelvobex.reader.transport2.TransportChannel;

public final class ReaderConnection {
	
	private TransportChannel session;
	private boolean opened = false;
	private int deviceId = 0;
	
	// 设备当前的传输层与缓存的不一致时重新加载
	private void ensureSession()
    {
        DeviceManager2 deviceManager = DeviceManager2.getInstance();
        Transport transport = deviceManager.getDevice(deviceId).getTransport();
        // Loading TransportChannel replaces the device's transport, and the session is read back
        // from the device afterwards so both refer to the same object.
        if (session == null || session != transport)
        {
        	deviceManager.getDevice(deviceId).loadTransport(TransportChannel.class);
            session = (TransportChannel) deviceManager.getDevice(deviceId).getTransport();
        }
    }
	
	 public int close()
	 {
		 // The flag is cleared even if no reader is cached under deviceId, and the method always
		 // returns 0.
		 opened = false;
         DeviceManager2 deviceManager = DeviceManager2.getInstance();
		 AbstractReader device = deviceManager.getDevice(deviceId);
         if (device != null)
         {
        	 device.getDriver().close();
        	 session = null;
         }
         DebugLog.info("", "close ok");
		 return 0;
		 
	 }
	 
	 public int send(byte[] receivebuff)
	 {
		 int result;
		 
		 if (!opened)
		 {
			 DebugLog.error("", "device has not opened");
			 result = -1;
		 }
		 else
		 {
			 ensureSession();
			 result = session.receive(receivebuff);
		 }
		 
		 return result;
	 }
	 
	 public int sendTimed(byte[] sendbuff, int iSenbuffsize)
	 {
		 int result;
		 
		 if (!opened)
		 {
			 DebugLog.error("", "device has not opened");
			 result = -1;
		 }
		 else
		 {
			 ensureSession();
			 result = session.send(sendbuff, iSenbuffsize);
		 }
		 
		 return result;
	 }
	 
	 public boolean open()
	 {
		 int ret = -1;	
		 
		 // An already open connection returns true without checking the device again.
		 if(opened)
	     {
	    	ret = 0;
	     }
		 else
		 {
			// Thread id 1 is taken as the main thread; the call only warns and still goes on to
			// open.
			if (Thread.currentThread().getId() == 1L)
                DebugLog.warn("", "do not open it in main thread!");
        
			DeviceManager2 deviceManager = DeviceManager2.getInstance();
			UsbReader reader = deviceManager.findReader();
			
			if (reader == null)
	        {
	        	ret = -1;
	            DebugLog.error("", "device not found");
	        }
			else
	        {
	           	// This code is the key that ensureSession and close later use to look the reader
	           	// up.
	           	deviceId = reader.getCode();

	            if (!deviceManager.isDeviceReady(deviceId))
	            {
	            	ret = -1;
	                DebugLog.error("", "device connect fail");
	            }
	            else
	            {
	                ensureSession();
	                opened = true;
	                ret = 0;
	                DebugLog.info("", "open ok");
	            }
	        }
		 }
		
		return ret==0;
	 }
	 
	 public boolean isOpen()
	 {
		 return opened;
	 }

}
