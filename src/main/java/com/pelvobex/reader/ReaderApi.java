/*
 * Static entry points that forward every call to one shared ReaderConnection, except
 * getDeviceType, which asks DeviceManager2 to rescan USB devices.
 */
package com.pelvobex.reader;

public final class ReaderApi {
	
	private static ReaderConnection connection = new ReaderConnection();
	
	 public static int close()
	 {
		return connection.close();
	 }
	 
	 /**
	  * Forwards to ReaderConnection.send, which reads into the given buffer.
	  */
	 public static int send(byte[] receivebuff)
	 {
		return connection.send(receivebuff);
	 }
	 
	 public static int sendTimed(byte[] sendbuff, int iSenbuffsize)
	 {
		 return connection.sendTimed(sendbuff, iSenbuffsize);
	 }
	 
	 public static boolean open()
	 {
		 return connection.open();
	 }
	 
	 public static boolean isOpen()
	 {
		 return connection.isOpen();
	 }
	 
	 public static int getDeviceType()
     {
			return DeviceManager2.getInstance().getDeviceType();
     }
}
