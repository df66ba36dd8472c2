package com.pelvobex.reader.channel;

/**
 * 设备通道的标记接口
 */

public interface Channel 
{

}
