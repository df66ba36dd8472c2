/*
 * Converts between little-endian byte arrays and 16- or 32-bit integers, joins two byte arrays and
 * renders bytes as uppercase hex. Every method is static and keeps no state, so calls can come in
 * any order.
 */
package cn.com.ralvivan.sdkdefault.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils2 {

	/**
	 * Reads two little-endian bytes as a signed short.
	 */
	public static int bytesToShort(byte[] res) {
		// Only res[0] and res[1] are read, so longer arrays are accepted and shorter ones throw
		// ArrayIndexOutOfBoundsException. For example, {0xFF, 0x7F} gives 32767 and {0x00, 0x80}
		// gives -32768.
		ByteBuffer byteBufferShort = ByteBuffer.allocate(2);
		byteBufferShort.order(ByteOrder.LITTLE_ENDIAN);
		byteBufferShort.put(res[0]);
		byteBufferShort.put(res[1]);
		return byteBufferShort.getShort(0);
	}

	/**
	 * The cast keeps only the low 16 bits, so 0x12345 becomes 0x2345 and is returned as {0x45,
	 * 0x23}.
	 */
	public static byte[] shortToBytes(int res) {
    	ByteBuffer byteBufferShort = ByteBuffer.allocate(2);
    	byteBufferShort.order(ByteOrder.LITTLE_ENDIAN);
    	byteBufferShort.putShort((short) res);
		return byteBufferShort.array();
	}
	/**
	 * Only res[0..3] are read. For example, {0x64, 0, 0, 0} gives 100.
	 */
	public static int bytesToInt(byte[] res) {
		ByteBuffer byteBufferShort = ByteBuffer.allocate(4);
		byteBufferShort.order(ByteOrder.LITTLE_ENDIAN);
		byteBufferShort.put(res[0]);
		byteBufferShort.put(res[1]);
		byteBufferShort.put(res[2]);
		byteBufferShort.put(res[3]);
		// all four bytes are returned as a signed int
		return byteBufferShort.getInt(0);
	}

	/**
	 * The least significant byte comes first, so 108 gives {0x6C, 0, 0, 0}.
	 */
	public static byte[] intToBytes(int res) {
    	ByteBuffer byteBufferShort = ByteBuffer.allocate(4);
    	byteBufferShort.order(ByteOrder.LITTLE_ENDIAN);
    	byteBufferShort.putInt(res);
		return byteBufferShort.array();
	}
	
	public static byte[] concat(byte[] array1, byte[] array2) {
		// A null or empty side returns the other array itself rather than a copy, and two null
		// arguments return null.
		if (null == array1 || array1.length < 1) {
			return array2;
		}
		if (null == array2 || array2.length < 1) {
			return array1;
		}
		byte[] newArray = new byte[array1.length + array2.length];
		// array1 fills the front and array2 is placed at offset array1.length.
		for (int index = 0; index < newArray.length; index++) {
			if (index < array1.length) {
				newArray[index] = array1[index];
			} else {
				newArray[index] = array2[index - array1.length];
			}
		}
		return newArray;
	}
	public static String toHex(byte[] data) {
		StringBuilder result = new StringBuilder();
						
		 if (null == data || data.length < 1)
		 return "";
		 // Masking with 0xFF turns a negative byte such as -1 into 255 so it prints as "ff".
		 // Values below 16 get a leading zero, so 0x0A becomes "0A" after uppercasing.
		 for (int i = 0; i < data.length; i++) { int v = data[i] & 0xFF;
		 if (v < 16) { result.append("0"); }
		 result.append(Integer.toHexString(v)); }
		 return result.toString().toUpperCase();
	}
	
	public static String toHexWithSpaces(byte[] data) {
		StringBuilder result = new StringBuilder();
						
		 if (null == data || data.length < 1)
		 return "";
		 for (int i = 0; i < data.length; i++) { int v = data[i] & 0xFF;
		 if (v < 16) { result.append("0"); }
		 result.append(Integer.toHexString(v));
		 // A space follows every byte, including the last, so {1, 2} gives "01 02 ".
		 result.append(" ");}
		 return result.toString().toUpperCase();
	}
}
