/*
 * Builds framed command packets for a reader link and renders byte arrays as text. Each frame is
 * two 0xa5 bytes, a sequence byte, a command byte, a two-byte payload length, the payload, and a
 * trailing XOR checksum byte. Downlink frames take their sequence from a shared counter, while
 * reply frames reuse a caller-supplied one.
 */
package com.brisara.client;

public class BtReaderProto
{
	/**
	 * Each FormatDownLinkData call uses this counter and then increments it, and only its low byte
	 * is sent.
	 */
	public static int proto_series = 0x55;
	
	public static byte[] FormatDownLinkData(byte cmdType, byte[] payloadData)
	{
		byte[] rtnData = null;
		int directDataLen = 0;
		if (payloadData != null)
			directDataLen = payloadData.length;
		
		rtnData = new byte[7 + directDataLen];
		rtnData[0] = (byte) 0xa5;
		rtnData[1] = (byte) 0xa5;
		rtnData[2] = (byte)(proto_series);
		proto_series++;
		rtnData[3] = (byte) cmdType;
		// The length goes high byte first, so 300 gives 0x01 here and 0x2c on the next line.
		rtnData[4] = (byte) (directDataLen / 256);
		rtnData[5] = (byte) directDataLen;
		if (directDataLen > 0)
		{
			int index = 6;
			for (int i = 0; i < directDataLen; i++, index++)
				rtnData[index] = payloadData[i];
		}
		
		// The last slot is still zero when the checksum runs, so including it leaves the XOR
		// unchanged.
		rtnData[rtnData.length - 1] = xorChecksum(rtnData);
		return rtnData;
	}
	
    public static byte[] ReturnLinkData(byte cmdType, byte[] payloadData, int sequence)
    {
        byte[] rtnData = null;
        int directDataLen = 0;
        if (payloadData != null)
            directDataLen = payloadData.length;
        
        rtnData = new byte[7 + directDataLen];
        rtnData[0] = (byte) 0xa5;
        rtnData[1] = (byte) 0xa5;
        rtnData[2] = (byte) sequence;
        rtnData[3] = (byte) cmdType;
        rtnData[4] = 0;
        rtnData[5] = (byte) directDataLen;
        if (directDataLen > 0)
        {
            int index = 6;
            for (int i = 0; i < directDataLen; i++, index++)
                rtnData[index] = payloadData[i];
        }
        
        rtnData[rtnData.length - 1] = xorChecksum(rtnData);
        return rtnData;
    }
    
	private static byte xorChecksum(byte[] data)
	{
		// The two 0xa5 header bytes are skipped, so the XOR covers everything from the sequence
		// byte to the end.
		byte rtnData = data[2];

		for (int i = 3; i < data.length; i++)
			rtnData ^= data[i];

		return rtnData;
	}
	
    public static String bytesToHexString(byte[] src){
        // Null or empty input yields null, not an empty string.
        String rtnStr = null;  
        if (src == null || src.length <= 0)        
            return rtnStr;  
        int bufLen = src.length;
        StringBuilder stringBuilder = new StringBuilder("");  
        for (int i = 0; i < bufLen; i++) 
        {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2)  
                stringBuilder.append(0);  
            stringBuilder.append(hv);  
        }
        rtnStr = stringBuilder.toString();
        return rtnStr;  
    }
    
    public static String bytesToASCString(byte[] src)
    {
        String rtnData = null;
        if (src == null || src.length <= 0)
            return rtnData;
        int bufLen = src.length;
        
        char[] buf = new char[bufLen];
        for (int i = 0; i < bufLen; i++)
            buf[i] = (char) src[i];
        
        rtnData = String.valueOf(buf);
        return rtnData;
    }
}
