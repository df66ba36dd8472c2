/*
 * Collects bytes of unknown total length in a growable list of boxed Byte values, fed from raw
 * arrays or hex text. toByteArray copies the bytes out in append order.
 */
package com.pelvobex.protocol;

import java.util.ArrayList;

public final class ByteAccumulator {
	
	private ArrayList bytes = null;
	
    public ByteAccumulator () {
    	bytes = new ArrayList(1024);
    }
    
    /**清空缓冲区*/
    public final void clear() {
    	bytes.clear();
    }
    
    /**通过字符串形式的16进制数追加数据*/
    public final void appendHexString(String hexString){
    	byte[] bytes = null;
    	if(hexString.length() % 2 != 0){
    		bytes = null;
    	}
    	else{
    		// Each pair of characters becomes one byte. "0aFF" gives 0x0A, then 255 cast to -1.
    		// Non-hex characters throw NumberFormatException.
    		int hexByteNum = hexString.length() / 2;
    		bytes = new byte[hexByteNum];
    		for(int i=0; i<hexByteNum; i++){
    			int intVal = Integer.parseInt(hexString.substring(i*2, i*2+2), 16);
    			bytes[i] = (byte) intVal;
    		}
    	}
    	
    	appendBytes(bytes);
    }
    
    /**
     * 以字节数组形式追加数据
     */
    public final void appendBytes(byte[] bytes){
    	for(int i=0, count = bytes.length; i<count; i++){
    		this.bytes.add(bytes[i]);
    	}
    }
    /**以字节数组形式返回数据*/
    public final byte[] toByteArray() {
    	byte[] byteArray = null;
    	byteArray = new byte[bytes.size()];
    	for(int i=0, count = byteArray.length; i<count; i++){
    		// Every element is a Byte, because both append paths add only bytes.
    		byteArray[i] = (Byte) bytes.get(i);
    	}
    	return byteArray;
    }
}
