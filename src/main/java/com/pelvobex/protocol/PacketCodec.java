/*
 * Builds and parses device packets. encodePacket wraps the caller's data in a TLV unit, puts an
 * 8-byte id, the token and address fields and a 2-byte total length in front, and frames the
 * result into the caller's buffer. decodePacket unframes a reply, reads three header fields, then
 * checks the TLV body and splits it into a TlvStore, merging repeated 0146 units. The two methods
 * share no data, and each encode call overwrites the static request and buffer fields.
 */
package com.pelvobex.protocol;

import android.text.TextUtils;

import com.pelvobex.SYDReader.CardData;
import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.DeviceConfig;
import com.pelvobex.SYDReader.HexUtil;
import com.pelvobex.SYDReader.TlvStore;
import app.framing.FrameUtil;

public final class PacketCodec{
	private static DeviceConfig request = null;
	private static ByteAccumulator buffer = null;
	private static byte[] key = "KEY_PLACEHOLDER".getBytes();

	static byte counter = 0x00;

	
	/**
	 * 打包数据包
	 * @param buff 待发送数据
	 * @param len 待发送数据长度
	 * @param deviceId 设备id
	 * @param socketBuff 输出缓冲区
	 * @param desKey 令牌
	 * @param isPrimaryId 标识
	 * @return 输出数据长度
	 */
	public static int encodePacket(byte[] buff, int len, String deviceId, byte[] socketBuff, String desKey, boolean isPrimaryId){
		int signal;
    	int[] realPacketLen = new int[1];
    	byte[] temp = new byte[len];
    	System.arraycopy(buff, 0, temp, 0, len);

		request = new DeviceConfig();
		DeviceConfig obj_send_data = request;
		obj_send_data.setToken(desKey);
		// isPrimaryId picks address "01" or "02" here and tag "0101" or "0102" below; the device
		// name is "01" either way.
		if(isPrimaryId){
			obj_send_data.setAddress("01");
			obj_send_data.setDeviceName("01");
		}
		else{
			obj_send_data.setAddress("02");
			obj_send_data.setDeviceName("01");
		}
		
		
		TlvStore tlv = new TlvStore();
		
		buffer = new ByteAccumulator();
		buffer.clear();
		buffer.appendBytes(temp);
		
		if(isPrimaryId){
			tlv.putValue("0101", buffer.toByteArray());
		}
		else{
			tlv.putValue("0102", buffer.toByteArray());
		}
		
		obj_send_data.setSession(tlv);
		
		//设备id补足16位后转换为字节
		byte[] des_key = TextUtils.isEmpty(deviceId) ? new byte[8] : (deviceId.length() < 16 ? HexUtil.hexToBytes((deviceId + "0000000000000000").substring(0, 16).getBytes()) : 
												HexUtil.hexToBytes(deviceId.substring(0, 16).getBytes()));
		
		// The header order is 8 id bytes, then 0x01, the token, the address, the device name and
		// the TLV text, each decoded from hex. The id is deviceId padded or cut to 16 hex digits,
		// so "1234" becomes "1234000000000000".
		buffer = new ByteAccumulator();
		buffer.appendBytes(des_key);
		buffer.appendHexString("01");
		buffer.appendHexString(obj_send_data.getToken());
		buffer.appendHexString(obj_send_data.getAddress());
		buffer.appendHexString(obj_send_data.getDeviceName());
		buffer.appendHexString(obj_send_data.getSession().toString());
		temp = buffer.toByteArray();
		
		HexUtil.logHex(temp, temp.length, "socket_send_明文", 'e');

		//在明文前加上两字节的总长度
		byte[] socket_send_buff = new byte[temp.length + 2];
		// The length counts the two prefix bytes too, so a 30-byte body gives 32; only the first
		// two bytes of the intToBytes result are kept.
		byte[] lengthByte = HexUtil.intToBytes(socket_send_buff.length);
		System.arraycopy(lengthByte, 0, socket_send_buff, 0, 2);
		System.arraycopy(temp, 0, socket_send_buff, 2, temp.length);  //socket_send_buff数据包的明文部分
		
		//组帧并拷贝到输出缓冲区
		byte[] b2 = FrameUtil.frameWithLength(socket_send_buff, realPacketLen);
		// frameWithLength puts the framed size in realPacketLen[0], so socketBuff must be at least
		// that long.
		System.arraycopy(b2, 0, socketBuff, 0, realPacketLen[0]);
		signal = realPacketLen[0];
    	return signal;
	}

	/**
	 * 解析收到的数据包
	 * @param socket_rec_cipher_buff 收到的帧数据
	 * @return 解析结果
	 */
	public static CardData decodePacket(byte[] socket_rec_cipher_buff){
		byte[] socket_rec_cipher_temp = FrameUtil.frame(socket_rec_cipher_buff); //解帧
		
		byte[] socket_rec_clear_buff = socket_rec_cipher_temp;
		
		HexUtil.logHex(socket_rec_clear_buff, socket_rec_clear_buff.length, "socket_rec_明文", 'e');
		
		CardData userInfo = new CardData();
		// The fields come from fixed offsets in the unframed reply: bytes 12–13 give the third
		// value, byte 15 the first and byte 14 the second.
		userInfo.setThirdValue(HexUtil.bytesToHex(socket_rec_clear_buff, 12, 2));
		userInfo.setFirstValue(HexUtil.bytesToHex(socket_rec_clear_buff, 15, 1));
		userInfo.setSecondValue(HexUtil.bytesToHex(socket_rec_clear_buff, 14, 1));
		
		//去掉16字节头和最后一个字节
		byte[] data = new byte[socket_rec_clear_buff.length - 16 - 1];
		// A reply shorter than 17 bytes gives a negative length here.
		System.arraycopy(socket_rec_clear_buff, 16, data, 0, socket_rec_clear_buff.length - 16 - 1);
		
		TlvStore tlvs = new TlvStore();
		int offset = 0;
		int totalLen = data.length;
		boolean tlvFmtValid = true;
		
		//先校验TLV格式，0字节表示数据结束
		while (offset < totalLen) {
			// Each unit is a 2-byte little-endian length, covering itself and the 2-byte tag,
			// followed by the value. A zero byte at the start of a unit ends the body, unless it
			// is the first byte, which marks the body invalid.
			if (data[offset] == (byte) 0x00) {
				if (offset == 0) {
					tlvFmtValid = false;
				} 
				else {
					totalLen = offset;
				}
				break;
			}
			int tlvLen = offset + 4 <= totalLen
					? (data[offset + 0] & 0xff | (data[offset + 1] & 0xff) << 8) : 0;
			// A length under 4, or one that runs past the end, marks the format invalid, so no
			// store is set.
			if (tlvLen >= 4 && offset + tlvLen <= totalLen) {
				offset += tlvLen;
			} else {
				tlvFmtValid = false;
				break;
			}
		}
		offset = 0;
		while (tlvFmtValid && offset < totalLen) {
			int tlvTotalLen = data[offset + 0] & 0xFF | (data[offset + 1] & 0xFF) << 8;
			offset += 2;
			String tag = null;
			if(data.length - offset >= 2){
				StringBuffer tmp = new StringBuffer();
				byte[] tagBytes = new byte[2];
				// The tag bytes are swapped before hex output, so stored bytes 46 01 give the tag
				// "0146".
				tagBytes[1] = data[offset + 0];
				tagBytes[0] = data[offset + 1];
				for (int i = 0; i < 2; i++){
					String hex = Integer.toHexString(tagBytes[i] & 0xff);
					if (hex.length() == 1) {
						hex = '0' + hex;
					}
					tmp.append(hex);
				}
				tag = tmp.toString();
			}

			offset += 2;

			byte[] value = new byte[tlvTotalLen - 4];
			System.arraycopy(data, offset, value, 0, tlvTotalLen - 4);

			//合并多个0146数据单元
			if("0146".equals(tag) && value.length >= 5 && value[2] == 0x09){
				byte[] newValue = null;
				if(tlvs.entries.containsKey("0146")){
					byte[] oldValue = (byte[]) tlvs.entries.get("0146");
					int pduNumber = oldValue[5] + 1;

					// For example, a first unit of 8 bytes gives 10 bytes: the header, count 1,
					// length 3 and 3 payload bytes. A second 8-byte unit then gives 10-4+8=14
					// bytes, keeping old bytes 6–9 and adding length 3 and its payload from index
					// 10.
					newValue = new byte[oldValue.length - 4 + value.length];

					newValue[0] = value[0];
					newValue[1] = value[1];
					newValue[2] = value[2];
					newValue[3] = value[3];
					newValue[4] = value[4];
					newValue[5] = (byte) pduNumber;

					int start = 6;
					if((byte) pduNumber > 1){
						System.arraycopy(oldValue, 6, newValue, 6, oldValue.length - 6);
						start = oldValue.length - 6 + 6;
					}

					newValue[start] = (byte) (value.length - 5);

					System.arraycopy(value, 5, newValue, start + 1, value.length - 5); 
				}
				else{
					newValue = new byte[value.length + 2];

					newValue[0] = value[0];
					newValue[1] = value[1];
					newValue[2] = value[2];
					newValue[3] = value[3];
					newValue[4] = value[4];
					newValue[5] = 0x01;

					newValue[6] = (byte) (value.length - 5);

					System.arraycopy(value, 5, newValue, 7, value.length - 5);
				}
				
				value = newValue;
			}
			
			// Any other tag that repeats overwrites its earlier value.
			tlvs.entries.put(tag, value);

			offset += tlvTotalLen - 4;
		}
		
		// When the format is invalid, the result keeps its header fields but gets no store.
		if(!tlvFmtValid){
			DebugLog.log("socket_rec_明文 错误", "接收数据校验：pdu数据单元有误！");
		}
		else{
			userInfo.setStore(tlvs);
		}
		
		return userInfo;
	}

}
