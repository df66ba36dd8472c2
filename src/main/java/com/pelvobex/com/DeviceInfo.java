/*
 * Parses a device-info record into an immutable holder of a 16-byte device ID, factory code,
 * interface flag, and model and version strings. It also turns a text ID into a fixed 16-character
 * hex form. getDeviceInfo reads fixed offsets, logs each field, and returns null when anything
 * throws.
 */
package com.pelvobex.com;

import android.text.TextUtils;

import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.HexUtil;

public class DeviceInfo {

	/**设备id 16byte */
	private byte[] deviceId = new byte[16]; 
	/**厂家编码*/
	private byte factoryNo;
	/**接口标识 */
	private byte useFlg; 
	
	/**设备型号*/
	private String deviceType;
	/**软件版本*/
	private String softVersion; 
	/**硬件版本*/
	private String hardwareVersion; 
	

	public DeviceInfo (byte[] deviceId, byte factoryNo, byte useFlg, String deviceType, String softVersion, String hardwareVersion)
	{
		super();
		// Exactly 16 bytes are copied, so a shorter array throws here.
		System.arraycopy(deviceId, 0, this.deviceId, 0, 16);
		this.factoryNo = factoryNo;
		this.useFlg = useFlg;
		this.deviceType = deviceType;
		this.softVersion = softVersion;
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * A null or empty ID gives null. Otherwise the ID is padded with '0' or cut to 16 characters
	 * before hex conversion, e.g. "12AB" becomes "12AB000000000000".
	 */
	public static byte[] develop_to_16byte(String deviceId){
		byte[] temp = null;
		if(TextUtils.isEmpty(deviceId)){
			temp = null;
		}
		else{
			if(deviceId.length() < 16){
				StringBuffer buff = new StringBuffer();
				buff.append(deviceId);
				for(int i=0; i<16-deviceId.length(); i++){
					buff.append("0");
				}
				temp = HexUtil.hexToBytes(buff.toString().getBytes());
			}
			else{
				temp = HexUtil.hexToBytes(deviceId.substring(0, 16).getBytes());
			}
		}
		return temp;
	}
	
	public static DeviceInfo getDeviceInfo(byte[] data)
	{
		try 
		{
			byte[] src_device_id = new byte[16];
			byte[] des_device_id = new byte[16];
			
			for(int i=15; i > 0; i--){
				src_device_id[i] = 0x00;
				des_device_id[i] = 0x00;
			}
			
			// The record layout is: ID 0-15, factory 16, flag 17, model 18-37, software 38-77,
			// hardware 78-117. Data shorter than 118 bytes throws and yields null.
			System.arraycopy(data, 0, src_device_id, 0, 16);
			// This scans back from index 15 to the last non-zero byte, then right-aligns the ID.
			// For example, ID bytes 0x41 0x42 followed by zeros give i=1, and the two bytes land
			// at positions 14-15. An all-zero ID stays all zeros.
			int i = 15;
			while(i > 0){
				if(src_device_id[i] != 0x00){
					break;
				}
				i--;
			}
			System.arraycopy(src_device_id, 0, des_device_id, 16 - (i+1), i+1);  //去掉尾部的0后右对齐设备id
			
			//设备id
			DebugLog.log("DeviceInfo", "设备id :");
			HexUtil.logHex(des_device_id, 16, "DeviceInfo", 'e');
			// The decoded ID string is only logged; the constructor receives the right-aligned
			// byte array.
			String id = new String(des_device_id, "GB2312");		
			System.out.println("设备id为" + id.trim());
			
			//厂家编码
			//字节 1
			byte factoryNo = data[16];	
			System.out.println("厂家编码为 " + factoryNo);

			//接口标识
			//字节 1
			byte useFlg = data[17];
			System.out.println("接口标识为" + useFlg);
			

			//设备型号
			//字节 20
			byte[] src_device_type = new byte[20];
			System.arraycopy(data, 18, src_device_type, 0, 20);
			// trim() removes padding at both ends, since NUL and spaces are at or below ' '.
			String device_type = new String(src_device_type, "GB2312").trim();
			System.out.println("设备型号:" + device_type);
			
			//软件版本 
			//字节 40
			byte[] src_device_soft = new byte[40];
			System.arraycopy(data, 38, src_device_soft, 0, 40);
			String device_soft = new String(src_device_soft, "GB2312").trim();
			System.out.println("软件版本:" + device_soft);
			
			//硬件版本
			//字节 40
			byte[] src_device_hardware = new byte[40];
			System.arraycopy(data, 78, src_device_hardware, 0, 40);
			String device_hardware = new String(src_device_hardware, "GB2312").trim();
			System.out.println("硬件版本:" + device_hardware);
			
			return new DeviceInfo(des_device_id, factoryNo, useFlg, device_type, device_soft, device_hardware); 
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public byte[] getDeviceId()
	{
		return deviceId;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public byte getFactoryNo()
	{
		return factoryNo;
	}

	public String getHardwareVersion()
	{
		return hardwareVersion;
	}

	public String getSoftVersion()
	{
		return softVersion;
	}

	public byte getUseFlg()
	{
		return useFlg;
	}
}
