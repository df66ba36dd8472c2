/*
 * Routes reply frames from the Bluetooth layer into the owning BtReaderClient. onDataHandle reads
 * the command code at offset 3 and onDataHandle_Unicom reads it at offset 13. Each branch either
 * stores a decoded value in a reader field or passes the frame to a static BtReaderClient helper.
 * onRcvHead runs when a frame header arrives and refreshes the timeout counter.
 */
package com.brisara.client;

import com.brisara.bluetooth.BT.IBtCallback;

final class BtReaderCallback implements IBtCallback {
	private BtReaderClient reader;

	BtReaderCallback(BtReaderClient reader) {
		this.reader = reader;
	}

	@Override
	public final void onDataHandle(byte[] data) {
		String tempStr;
		 byte[] majorId;
		 byte[] minorId;
		 BtReaderClient.debugLog(this.reader, "BT RCV CMD = " + (int) data[3]);
		 // Codes without a case, such as the upgrade frame, fall to default and are ignored.
		 switch (data[3])
		 {
		  default: 
		  	break;
		  case Value.UL_PROTO_IDCARD_UPLOAD:
		  case Value.DL_PROTO_READ_IDCARD:
		  	BtReaderClient.formatIdcardInfo(this.reader, data, false);
		       break;
		  case Value.DL_PROTO_READ_IDCARD_READ_ICCID:
		       tempStr = BtReaderProto.bytesToHexString(data);
			   this.reader.Resultkaika=tempStr;  
		       break;
		  case Value.DL_PROTO_READ_IDCARD_ENCRYPT:
		  	BtReaderClient.formatIdcardInfo(this.reader, data, true);
		       break;
		  case Value.DL_PROTO_DEVICE_CHECK:
			   BtReaderClient.getReaderVersion(this.reader, data);
			   break;
		   case Value.DL_PROTO_GET_MAJOR_ID:
			   majorId=new byte[2];
			   minorId=new byte[2];
			   System.arraycopy(data, 6, majorId, 0, 2);
			   System.arraycopy(data, 8, minorId, 0, 2);
			   // Bytes 6–7 are read big-endian, so 0x01,0x2C gives 300. The mask keeps the result
			   // in 0..65535. The minor id is read the same way from bytes 8–9.
			   this.reader.majorId = (this.reader.majorId=((majorId[0]&0xFF)<<8)+(majorId[1]&0xFF))&0xFFFF;
			   this.reader.minorId = (this.reader.minorId=((minorId[0]&0xFF)<<8)+(minorId[1]&0xFF))&0xFFFF;
			   BtReaderClient.setMajorMinorResult(this.reader, 0);
			   break;
		   case Value.DL_PROTO_GET_RANDOM:
		    	   // At least 6 bytes are needed to reach the length field at offsets 4–5.
		    	   if (data.length < 6) {
		    		   break;
		    	   }
		    	   byte[] realRandom= new byte[2];
		    	   System.arraycopy(data, 4, realRandom, 0, 2);
		    	   int randomLen=(((realRandom[0]&0xFF)<<8)+(realRandom[1]&0xFF))&0xFFFF;
		    	   // For example, a 14-byte frame with length bytes 0x00,0x08 gives 8, which is
		    	   // not more than 14−6, so bytes 6..13 are copied. A length longer than the
		    	   // payload returns early, and setRandomResult is not called.
		    	   if (randomLen > data.length - 6) {
		    		   break;
		    	   }
		    	   this.reader.randomData = new byte[randomLen];
		    	   System.arraycopy(data, 6, this.reader.randomData, 0, randomLen);
		    	   BtReaderClient.setRandomResult(this.reader, 0);
		      	   break;
		   case Value.DL_PROTO_MODIFY_DESKEY:
			   this.reader.desKeyResult = data[6];
			   break;
		   case Value.DL_PROTO_MODIFY_MAJOR_ID:
		   case Value.DL_PROTO_MODIFY_MINOR_ID:
			   // Both modify commands share one result field, taken from the status byte at offset
			   // 6.
			   this.reader.majorIdResult = data[6];
			   break;
		   case Value.DL_PROTO_READ_IDCARD_ISKAER:
		    	   byte[] responseData = new byte[8];
		    	   System.arraycopy(data, 6, responseData, 0, 8);
				this.reader.response=BtReaderProto.bytesToASCString(responseData);  
		    	   break;		   
		   case Value.DL_PROTO_READ_IDCARD_READ_IMSI:
			   this.reader.imsiResponse = data;
			   break;
		   case Value.DL_PROTO_READ_IDCARD_WRITE_IMSI:
			   this.reader.imsiWriteResponse = data;
			   break;
		   case Value.DL_PROTO_READ_IDCARD_WRITE_SMSC:
			   this.reader.smscResponse = data;
			   break;
		 } 
	}
	
	@Override
	public final void onDataHandle_Unicom(byte[] data) {
		BtReaderClient.debugLog(this.reader, "BT RCV CMD = " +  data[13]);
		
		// This frame layout puts the command at offset 13 and its status at offset 14.
		switch (data[13]) {
		case (byte)0x01:
			int result = data[14];		
			if (result == 0) {
				BtReaderClient.debugLog(this.reader, "DEVICE check succ!");
				// connectResult is written only on status 0, so a failed check leaves the previous
				// value unchanged.
				this.reader.connectResult = (byte)result;
			}
			else {
				BtReaderClient.debugLog(this.reader, "DEVICE check fail!");
			}
			break;
		case (byte)0x04:
			BtReaderClient.formatUnicomIdcardInfo(this.reader, data, true);
			break;
		default:
			break;
		}
		
	}

	@Override
	public final void onRcvHead() {
		// The counter is reset to 5 only while it is nonzero.
		if (this.reader.timeoutCounter != 0) {
			BtReaderClient.setTimeoutCounter(this.reader, 5);
		}
	}

	@Override
	public final void onState(boolean isConnect) {
		
	}
}
