/*
 * Interface for a device data path, with one method to receive into an array and one to send an
 * array with a length.
 */
package com.pelvobex.reader.channel;

/**
 * 设备通道接口: 收发数据
 */

public interface Channel 
{
	int receive(byte[] data);

	int send(byte[] data, int dataLen);
}
