/*
 * Builds, frames and parses byte messages exchanged with a device over a serial port or a
 * Bluetooth link, and decodes card records into IdentityCard objects. Outgoing bytes get a
 * two-byte length header (addLengthHeader, padAndFrame, buildRequestPacket) or are split into
 * 64-byte chunks (packChunk). Replies are gathered by readSerialResponse or readStreamResponse.
 * Each reads until the received count matches the length in the reply's first two bytes, then cuts
 * the result with trimToLength. On failure both readers return three 0xFF bytes, which
 * isNoCardResponse recognises, and the parse methods turn a full reply into an IdentityCard.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialReadResult;

import cn.com.ralvivan.helper.NationCodeLookup;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardMediator;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Has no instance state: every member is static, so the non-final static fields such as readMode,
 * enabled, debugEnabled and pageSize are shared by all callers in the process.
 */
public class DeviceProtocol {

	public static int readMode = 1;
	public static boolean enabled = true;
	public final static byte[] headerTwoBytes = new byte[] { 0x02, 0x00 };
	public final static byte[] cmdCodeZeroSixteen = new byte[] { 0x00, 0x10 };
	public final static byte[] cmdCodeOneSixteen = new byte[] { 0x01, 0x10 };
	public final static byte[] cmdCode48 = new byte[] { 0x30, 0x10 };
	public final static byte[] ackBytes = new byte[] { (byte)0xB2, 0x00 };
	public static boolean debugEnabled  = false;

	public static final byte[][] selectAppCommands = {
		{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11, 0x40, 0x01, (byte) 0xFA},
		{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12, 0x00, 0x01, (byte) 0xFA},
		{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13, 0x00, 0x04, (byte) 0xFA},
		{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x21, 0x00, 0x04, (byte) 0xFA}
	};
	/**
	 * Each row is the first seven bytes of the row at the same index in selectAppCommands, without
	 * that row's last three bytes.
	 */
	public static final byte[][] selectAppPrefixes = {
		{0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x60, 0x11},
		{0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x60, 0x12},
		{0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x60, 0x13},
		{0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x60, 0x21}
	};
	public static final int[] bufferSizes = {320, 256, 1024, 1024};
	public static final byte[] readCardCommand = new byte[] { (byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x50 };
	public static final byte[] initCommand = new byte[] { 0x0F, 0x00, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xD1, 0x03, 0x00, (byte) 0x81, 0x00, 0x70, (byte) 0xC0, 0x00 };
	public static final byte[] settingsCommand = new byte[] { 0x04, 0x00, 0x08, 0x00};
	public static final byte[] statusQueryCommand = new byte[] {0x05, 0x00, 0x00};
	public static final byte[] configCommand = new byte[] {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};
	public static final byte[] readPageCommand = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02 };
	public static final byte[] readFlagCommand = new byte[] { (byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x20};
	/**
	 * Same five bytes as setPrefixCommand from index 2 on.
	 */
	public static final byte[] eraseCommand = new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
	// 64-byte frame: 7 command bytes followed by zero padding
	public static final byte[] blankCommand = new byte[] { 0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Same seven bytes that open blankCommand, without its zero padding.
	 */
	public static final byte[] setPrefixCommand = new byte[] { 0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08 };
	public static final byte[] writeCommandA = new byte[] { 0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) 0x05, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00 };
	public static final byte[] writeCommandB = new byte[] { 0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) 0x05, 0x00, 0x03, 0x00, (byte) 0xFF, 0x00, 0x00 };
	public static final byte[] writeCommandC = new byte[] { 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32 };
	// 64-byte frame: 13 command bytes followed by zero padding
	public static final byte[] writeCommandD = new byte[] { 0x0D, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00 };
	/**
	 * Same thirteen bytes that open writeCommandD, without its zero padding.
	 */
	public static final byte[] writeCommandE = new byte[] { 0x0D, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45 };
	public static int pageSize = 0x50;

	/**
	 * Holds the same three rows as readDataCommands and readInfoCommands; its first row equals
	 * selectFileCommand, which also opens readNameCommands and readAddressCommands.
	 */
	public static final byte[][] readPhotoCommands = {{(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
											 		  {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x2F, (byte)0xE2},
											 		  {(byte)0xA0, (byte)0xB0, 0x00, 0x00, 0x0A}};

	public static final byte[][] readNameCommands = {{(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
													 {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20},
													 {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
													 {(byte)0xA0, (byte)0xB0, 0x00, 0x00, 0x09}};

	public static final byte[][] readAddressCommands = {{(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
													    {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x7F, (byte)0xF0},
													    {(byte)0xA0, (byte)0xC0, 0x00, 0x00, 0x16},
													    {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
													    {(byte)0xA0, (byte)0xB0, 0x00, 0x00, 0x09}};

	public static final byte[] selectFileCommand = new byte[] { (byte)0xA0, (byte)0xA4, 0x00, 0x00,0x02, 0x3F, 0x00};

	public static final byte[][] readDataCommands = {{(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
													 {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x2F, (byte)0xE2},
													 {(byte)0xA0, (byte)0xB0, 0x00, 0x00, 0x0A}};

	public static final byte[][] readInfoCommands = {{(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
												 	 {(byte)0xA0, (byte)0xA4, 0x00, 0x00, 0x02, 0x2F, (byte)0xE2},
												 	 {(byte)0xA0, (byte)0xB0, 0x00, 0x00, 0x0A}};

	/**
	 * Compresses the bitmap as JPEG at quality 90 into memory. A null bitmap yields null, and a
	 * failure on close is only logged, so the bytes already taken are still returned.
	 */
	public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		byte[] byteArray = null;
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byteArray = baos.toByteArray();
			try {
				baos.close();
			} catch (Exception e) {
				DeviceLog.d("SENTER.DEVICE_LOG", "close error");
			}
		}
		return byteArray;
	}

	/**
	 * @param serialPort 串口
	 * @return 读取串口返回
	 */
	public static byte[] readSerialResponse(SerialPort serialPort) {
		// The first read must carry the two length bytes, since readLength takes the expected
		// total from them; later reads are appended until the summed read lengths equal that total
		// exactly.
		SerialReadResult serialReadResult = new SerialReadResult();
		byte[] data = null;
		// Returned when the first or any later chunk is null; isNoCardResponse matches exactly
		// these three bytes.
		byte[] failBytes = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		int length = 0;
		try {
			serialReadResult = serialPort.SerialPort_ReadData(serialPort);
			data = serialReadResult.data;
			length = serialReadResult.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the first read throws, data stays null and this branch is skipped, so failBytes is
		// returned.
		if (data != null) {
			byte[] readBytes = data;
			int total_length = readLength(readBytes);
			int count = 0;
			byte[] total_bytes = data;
			// Stops on an exact match, a null chunk or the read cap: with a declared length of 64
			// and a first chunk of 30 bytes, one more 34-byte chunk ends the loop.
			while (length != total_length) {
				try {
					serialReadResult = serialPort.SerialPort_ReadData(serialPort);
					data = serialReadResult.data;
					length += serialReadResult.length;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (data == null) {
					return failBytes;
				}
				total_bytes = ByteUtils2.concat(total_bytes, data);
				count++;
				// Caps the extra reads at eleven, because count reaches 11 before the break.
				if (count > 10) {
					break;
				}
			}
			// Cuts the buffer to the declared length, dropping any bytes read past it; if fewer
			// arrived, the whole buffer is kept.
			total_bytes = trimToLength(total_bytes);
			DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils2.toHex(total_bytes));
			return total_bytes;
		} else {
			return failBytes;
		}
	}

	/**
	 * Reads one reply through the BluetoothCardMediator into a fixed 1600-byte buffer, using the
	 * length in its first two bytes as the target. Returns the reply cut to that length, or the
	 * three 0xFF bytes on failure.
	 */
	public static byte[] readStreamResponse(BluetoothCardMediator bluetoothCardMediator) {
		byte[] dataBuffer = new byte[1600];
		byte[] res = new byte[1600];
		byte[] failBytes = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		int readLength = 0;
		readLength = bluetoothCardMediator.read(res, 0, res.length);
		// Only -1 counts as a failed first read; a first read of 0 bytes leaves the buffer zeroed,
		// so the header is 0 and an empty array comes back.
		if (readLength != -1) {
			// total_length is the raw header value, or 0 when that value is below 2, because the
			// trimmed copy then has fewer than two bytes for readLength.
			byte[] readBytes = trimToLength(res);
			int total_length = readLength(readBytes);
			System.arraycopy(readBytes, 0, res, 0, Math.min(readLength, readBytes.length));
			int length = readLength;
			int count = 0;
			while (length != total_length) {
				readLength = bluetoothCardMediator.read(dataBuffer, 0, dataBuffer.length);
				if (readLength > 0) {
					// Guards the fixed buffer: a reply that would pass 1600 bytes fails instead of
					// being written past the end.
					if (length + readLength > res.length) {
						return failBytes;
					}
					System.arraycopy(dataBuffer, 0, res, length, readLength);
					length += readLength;
				} else {
					// Unlike the serial reader, a read of zero bytes here also ends the call with
					// failBytes.
					return failBytes;
				}
				count++;
				if (count > 10) {
					break;
				}
			}
			DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils2.toHex(trimToLength(res)));
			// Cut to the header length, so bytes read beyond it are dropped.
			return trimToLength(res);
		} else {
			return failBytes;
		}
	}

	/**
	 * Prepends the total length, low byte first, counting the two header bytes: a 5-byte body
	 * becomes 07 00 followed by the body. Bodies over 32765 bytes wrap in the short cast.
	 */
	public static byte[] addLengthHeader(byte[] data) {
		byte[] res = new byte[data.length + 2];
		ByteBuffer byteBuffer = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort((short) (data.length + 2));

		byte[] lengthBytes = byteBuffer.array();
		res[0] = lengthBytes[0];
		res[1] = lengthBytes[1];
		System.arraycopy(data, 0, res, 2, data.length);
		return res;
	}

	/**
	 * Builds one 64-byte chunk: 0x40 0x00 (64 read low byte first), then up to 62 data bytes from
	 * offset; callers step offset by 62. With 100 data bytes and offset 62, 38 bytes are copied
	 * and the last 24 stay zero. An offset at or past the end gives an all-zero body.
	 */
	public static byte[] packChunk(byte[] data, int offset) {
		byte[] res = new byte[64];
		Arrays.fill(res, (byte)0x00);
		res[0] = 0x40;
		res[1] = 0x00;
		int writeLen = data.length - offset;
		if (writeLen >= 62) {
			writeLen = 62;
		}
		for (int j = 0; j < writeLen; j++) {
			res[j + 2] = data[j + offset];
		}
		DeviceLog.d("SENTER.DEVICE_LOG", "结束:" + ByteUtils2.toHex(res));
		return res;
	}

	/**
	 * 读取返回数据的长度.
	 *
	 * @param data 数据
	 * @return the int
	 */
	public static int readLength(byte[] data) {
		// Returns 0 for null or fewer than two bytes. Otherwise it returns whatever
		// ByteUtils2.bytesToShort makes of bytes 0 and 1, with no clamp, unlike trimToLength.
		if (data == null || data.length < 2) {
			return 0;
		}
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = data[0];
		lengthBytes[1] = data[1];
		int total_length = ByteUtils2.bytesToShort(lengthBytes);
		return total_length;
	}

	/**
	 * 截取指定长度byte数组
	 *
	 * @param data 原始数据
	 * @return 指定长度数据
	 */
	public static byte[] trimToLength(byte[] data) {
		// Null and arrays shorter than two bytes come back unchanged.
		if (data == null) {
			return null;
		}
		if (data.length < 2) {
			return data;
		}
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = data[0];
		lengthBytes[1] = data[1];
		int total_length = ByteUtils2.bytesToShort(lengthBytes);
		// The declared length includes the two header bytes and is clamped into 0..data.length. A
		// buffer shorter than it is returned whole, and a negative value gives an empty array.
		total_length = Math.max(0, Math.min(total_length, data.length));

		byte[] trimedBytes = new byte[total_length];
		System.arraycopy(data, 0, trimedBytes, 0, total_length);
		return trimedBytes;
	}

	/**
	 * Builds a fixed 64-byte frame: the little-endian length of header plus body, the body, then
	 * zeros. The body must be at most 62 bytes or arraycopy throws; a 3-byte body gets header 05
	 * 00 and 59 padding zeros.
	 */
	public static byte[] padAndFrame(byte[] data) {
		DeviceLog.d("SENTER.DEVICE_LOG", "填充前:" + ByteUtils2.toHex(data));
		byte[] res = new byte[64];
		ByteBuffer bb = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort((short) (2 + data.length));
		byte[] lengthBytes = bb.array();
		res[0] = lengthBytes[0];
		res[1] = lengthBytes[1];
		System.arraycopy(data, 0, res, 2, data.length);
		DeviceLog.d("SENTER.DEVICE_LOG", "填充后:" + ByteUtils2.toHex(res));
		return res;
	}

	/**
	 * True when bytes 2-3 or bytes 0-1 are 0x01 0x90. Needs at least three bytes, and four when
	 * byte 2 is 0x01, since byte 3 is read only then.
	 */
	public static boolean isOkStatus(byte[] data) {
		if ((data[2] == (byte)0x01 && data[3] == (byte)0x90)
		|| (data[0] == (byte)0x01 && data[1] == (byte)0x90)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds a payload carried in 65-byte frames. The length sits little-endian in bytes 1-2,
	 * and byte 0 is skipped. The first frame gives 62 payload bytes from index 3; each later frame
	 * skips one leading byte and gives 64. The output holds total_length minus 2 bytes.
	 */
	public static byte[] unpackFrames(byte[] data) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(data[1]);
		bb.put(data[2]);
		int total_length = bb.getShort(0);
		// Frame count is total_length divided by 65, rounded up: 100 gives 2.
		int len = total_length / 65;
		if (total_length % 65 > 0) {
			len += 1;
		}
		int endIndex = 0;
		// Searches for a run of five 0xAA or five 0xBB bytes after the framed area, starting at
		// total_length + frame count + 1 (103 for a length of 100). The i + 4 bound keeps the
		// five-byte check inside the array.
		for(int i = Math.max(total_length + len + 1, 0); i + 4 < data.length; i++) {
			if ((data[i] == (byte)0xAA && data[i + 1] == (byte)0xAA && data[i + 2] == (byte)0xAA && data[i + 3] == (byte)0xAA && data[i + 4] == (byte)0xAA)
			|| (data[i] == (byte)0xBB && data[i + 1] == (byte)0xBB && data[i + 2] == (byte)0xBB && data[i + 3] == (byte)0xBB && data[i + 4] == (byte)0xBB)) {
				endIndex = i;
				break;
			}
		}

		// When a run is found, the frame count is recomputed from its index, rounded up the same
		// way, so copying covers only the frames before it.
		if (endIndex != 0) {
			len = endIndex / 65;
			if (endIndex % 65 > 0) {
				len += 1;
			}
		}

		byte[] res = new byte[Math.max(total_length - 2, 0)];
		int resIndex = 0;
		int index = 3;
		// Each copy loop also stops once the output is full or the input ends, so a short input
		// leaves the tail of res zero.
		for(int i = 0; i < len; i++) {
			if (i == 0) {
				for (int j = 0; j < 62; j++) {
					if (resIndex == res.length || index >= data.length) {
						break;
					}
					res[resIndex] = data[index];
					resIndex++;
					index++;
				}
			} else {
				for (int j = 0; j < 64; j++) {
					if (resIndex == res.length || index >= data.length) {
						break;
					}
					res[resIndex] = data[index];
					resIndex++;
					index++;
				}
			}
			// Skips the one leading byte of the next frame: after the first frame, index moves
			// from 65 to 66.
			index += 1;
		}
		// Bytes from the found run to the end of the input are appended after the unpacked
		// payload.
		if (endIndex != 0 && len + endIndex < data.length) {
			byte[] right = Arrays.copyOfRange(data, endIndex, data.length);
			res = ByteUtils2.concat(res, right);
		}
		return res;
	}

	/**
	 * Same trimming as trimToLength, plus a debug log of the cut bytes and the length used.
	 */
	public static byte[] trimWriteResponse(byte[] data) {
		if (data == null) {
			return null;
		}
		if (data.length < 2) {
			return data;
		}
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = data[0];
		lengthBytes[1] = data[1];
		int total_length = ByteUtils2.bytesToShort(lengthBytes);
		total_length = Math.max(0, Math.min(total_length, data.length));

		byte[] trimedBytes = new byte[total_length];
		System.arraycopy(data, 0, trimedBytes, 0, total_length);
		DeviceLog.d("写卡返回,去0: ", ByteUtils2.toHex(trimedBytes) + String.format("total_length=%d", total_length));
		return trimedBytes;
	}

	/**
	 * Chooses the layout by the byte at offset 262 (4 + 128 + 128 + 2). parseIdentityCardFull
	 * decodes that byte as the first byte of the type field. The input must hold at least 263
	 * bytes for this check.
	 */
	public static IdentityCard parseIdentityCard(byte[] scanNumber) {
		if (scanNumber[4 + 128 + 128 + 2] == 0x49) {
			return parseIdentityCardFull(scanNumber);
		} else {
			return parseIdentityCardBasic(scanNumber);
		}
	}

	/**
	 * Decodes UTF-16LE fields at fixed offsets: enname 120 bytes at 14, sex 2 at 134, number 30 at
	 * 136, a nationality code 6 at 166, name 30 at 172. Three 16-byte dates follow at 202, 218 and
	 * 234, then version 4 at 250, signedBy 8 at 254 and type 2 at 262. The input therefore needs
	 * 264 bytes.
	 */
	public static IdentityCard parseIdentityCardFull(byte[] scanNumber) {
		IdentityCard card = new IdentityCard();
		byte[] bytes = new byte[120];
		for (int i = 0; i < 120; i++) {
			bytes[i] = scanNumber[i + 14];
		}
		DeviceLog.d("en姓名:", ByteUtils2.toHex(bytes));
		String temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("enname", temp);
		card.enname = temp;

		bytes = new byte[2];
		for (int i = 0; i < 2; i++) {
			bytes[i] = scanNumber[i + 134];
		}
		DeviceLog.d("性别:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
			// Only UnsupportedEncodingException is caught, so a sex field that is not a number
			// throws NumberFormatException to the caller; 1 maps to 男 and every other number to 女.
			if (Integer.parseInt(temp) == 1) {
				temp = "男";
			} else {
				temp = "女";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.sex = temp;

		bytes = new byte[30];
		for (int i = 0; i < 30; i++) {
			bytes[i] = scanNumber[i + 136];
		}
		DeviceLog.d("号码:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.number = temp;

		bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = scanNumber[i + 166];
		}
		DeviceLog.d("国籍:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		// Stores the code, a slash and NationCodeLookup's result for the lower-cased code: a code
		// ABC gives ABC/ followed by the lookup of abc.
		card.ehtnic = temp+"/"+NationCodeLookup.getInstance().lookup(temp.toLowerCase());
		bytes = new byte[30];
		for (int i = 0; i < 30; i++) {
			bytes[i] = scanNumber[i + 172];
		}
		DeviceLog.d("姓名:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.name = temp;

		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 202];
		}
		DeviceLog.d("有效日期开始:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.startDate = temp;

		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 218];
		}
		DeviceLog.d("有效日期结束:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.endDate = temp;

		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 234];
		}
		DeviceLog.d("出生日期:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.birthday = temp;

		bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = scanNumber[i + 250];
		}
		DeviceLog.d("证件版本号:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.version = temp;

		bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = scanNumber[i + 254];
		}
		DeviceLog.d("发证机关:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.signedBy = temp;

		bytes = new byte[2];
		for (int i = 0; i < 2; i++) {
			bytes[i] = scanNumber[i + 262];
		}
		DeviceLog.d("type:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.type = temp;
		return card;
	}

	/**
	 * Decodes the other layout, also UTF-16LE at fixed offsets: name 30 bytes at 14, sex at 44, a
	 * two-digit ethnic code at 46, birthday at 50. Address takes 70 bytes at 66, number 36 at 136,
	 * signedBy 30 at 172, and two 16-byte dates sit at 202 and 218. It reads signedBy where the
	 * full layout reads name.
	 */
	public static IdentityCard parseIdentityCardBasic(byte[] scanNumber) {
		IdentityCard card = new IdentityCard();
		// 姓名
		byte[] bytes = new byte[30];
		for (int i = 0; i < 30; i++) {
			bytes[i] = scanNumber[i + 14];
		}
		DeviceLog.d("姓名:", ByteUtils2.toHex(bytes));
		String temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.name = temp;
		// 性别
		bytes = new byte[2];
		for (int i = 0; i < 2; i++) {
			bytes[i] = scanNumber[i + 44];
		}
		DeviceLog.d("性别:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
			if (Integer.parseInt(temp) == 1) {
				temp = "男";
			} else {
				temp = "女";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.sex = temp;

		// 民族
		bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = scanNumber[i + 46];
		}
		DeviceLog.d("民族:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
			// The four bytes give two characters parsed as an integer: 01 gives 1 and 汉. Codes not
			// listed, such as 57, yield an empty string, and a non-numeric value throws
			// NumberFormatException past the catch.
			switch (Integer.parseInt(temp)) {
				case 1:temp = "汉"; break;
				case 2:temp = "蒙古"; break;
				case 3:temp = "回"; break;
				case 4:temp = "藏"; break;
				case 5:temp = "维吾尔"; break;
				case 6:temp = "苗"; break;
				case 7:temp = "彝"; break;
				case 8:temp = "壮"; break;
				case 9:temp = "布依"; break;
				case 10:temp = "朝鲜"; break;
				case 11:temp = "满"; break;
				case 12:temp = "侗"; break;
				case 13:temp = "瑶"; break;
				case 14:temp = "白"; break;
				case 15:temp = "土家"; break;
				case 16:temp = "哈尼"; break;
				case 17:temp = "哈萨克"; break;
				case 18:temp = "傣"; break;
				case 19:temp = "黎"; break;
				case 20:temp = "傈僳"; break;
				case 21:temp = "佤"; break;
				case 22:temp = "畲"; break;
				case 23:temp = "高山"; break;
				case 24:temp = "拉祜"; break;
				case 25:temp = "水"; break;
				case 26:temp = "东乡"; break;
				case 27:temp = "纳西"; break;
				case 28:temp = "景颇"; break;
				case 29:temp = "柯尔克孜"; break;
				case 30:temp = "土"; break;
				case 31:temp = "达斡尔"; break;
				case 32:temp = "仫佬"; break;
				case 33:temp = "羌"; break;
				case 34:temp = "布朗"; break;
				case 35:temp = "撒拉"; break;
				case 36:temp = "毛南"; break;
				case 37:temp = "仡佬"; break;
				case 38:temp = "锡伯"; break;
				case 39:temp = "阿昌"; break;
				case 40:temp = "普米"; break;
				case 41:temp = "塔吉克"; break;
				case 42:temp = "怒"; break;
				case 43:temp = "乌孜别克"; break;
				case 44:temp = "俄罗斯"; break;
				case 45:temp = "鄂温克"; break;
				case 46:temp = "德昂"; break;
				case 47:temp = "保安"; break;
				case 48:temp = "裕固"; break;
				case 49:temp = "京"; break;
				case 50:temp = "塔塔尔"; break;
				case 51:temp = "独龙"; break;
				case 52:temp = "鄂伦春"; break;
				case 53:temp = "赫哲"; break;
				case 54:temp = "门巴"; break;
				case 55:temp = "珞巴"; break;
				case 56:temp = "基诺"; break;
				case 59:temp = "穿青人"; break;
				case 97:temp = "其他"; break;
				case 98:temp = "外国血统中国籍人士"; break;
				default:temp = ""; break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.ehtnic = temp;
		// 生日
		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 50];
		}
		DeviceLog.d("出生日期:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.birthday = temp;

		// 住址
		bytes = new byte[70];
		for (int i = 0; i < 70; i++) {
			bytes[i] = scanNumber[i + 66];
		}
		DeviceLog.d("地址:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.address = temp;
		// 号码
		bytes = new byte[36];
		for (int i = 0; i < 36; i++) {
			bytes[i] = scanNumber[i + 136];
		}
		DeviceLog.d("号码:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.number = temp;

		bytes = new byte[30];
		for (int i = 0; i < 30; i++) {
			bytes[i] = scanNumber[i + 172];
		}
		DeviceLog.d("发证机关:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.signedBy = temp;

		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 202];
		}
		DeviceLog.d("有效日期开始:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.startDate = temp;

		bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = scanNumber[i + 218];
		}
		DeviceLog.d("有效日期结束:", ByteUtils2.toHex(bytes));
		temp = "";
		try {
			temp = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DeviceLog.d("Nfclogic", temp);
		card.endDate = temp;
		return card;
	}

	/**
	 * Reads a payload length from bytes 4-7 and copies that many bytes from offset 8. A length
	 * that is zero, negative or past the array end returns null. With 20 bytes and a length of 12,
	 * bytes 8 to 19 are returned. Needs at least eight bytes.
	 */
	public static byte[] extractPayload(byte[] data) {
		byte[] payload = null;
		int payloadLength = ByteUtils2.bytesToInt(new byte[] { data[4],data[5],data[6],data[7] });
		if (payloadLength > 0 && payloadLength <= data.length - 8) {
			payload = new byte[payloadLength];
			System.arraycopy(data, 8, payload, 0, payloadLength);
		}
		return payload;
	}

	/**
	 * True only for an array of exactly three 0xFF bytes, the failure value both readers return;
	 * any other length is false without comparing bytes.
	 */
	public static boolean isNoCardResponse(byte[] data) {
		byte[] expected = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		boolean isNoCard = false;
		if (data.length == expected.length) {
			isNoCard = true;
			for (int i = 0; i < expected.length; i++) {
				if (data[i] != expected[i]) {
					isNoCard = false;
					break;
				}
			}
		}
		return isNoCard;
	}

	/**
	 * Needs at least two bytes and a declared length from 4 up to the array size. The body runs
	 * from byte 2 to just before the last two counted bytes, and is decoded only when those two
	 * are 0x90 0x00. Each byte becomes two swapped hex digits: with total length 6, a body 0x21
	 * 0x43 gives 1234. A failed check returns an empty string.
	 */
	public static String decodeCcid(byte[] data) {
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = data[0];
		lengthBytes[1] = data[1];
		int total_length = ByteUtils2.bytesToShort(lengthBytes);
		if (total_length < 4 || total_length > data.length) {
			return "";
		}

		byte[] bCCID = Arrays.copyOfRange(data, 2, total_length - 2);
		DeviceLog.d("SENTER.DEVICE_LOG", "bccid:" + ByteUtils2.toHex(bCCID));

		String strCCID = "";
		if (data[total_length - 2] == (byte)0x90 && data[total_length - 1] == 0) {
			for (int i = 0; i < bCCID.length; i++) {
				String str = String.format("%02X", bCCID[i]);
				String left = str.substring(0, 1);
				strCCID += str.substring(1, 2);
				strCCID += left;
			}
		}

		DeviceLog.d("SENTER.DEVICE_LOG", "strCCID:" + strCCID);
		return strCCID;
	}

	/**
	 * Wraps data in two length layers. First an inner block (06 00 FF, data, 00) gets its own
	 * length, not counting the prefix; then the five-byte head and an outer length that counts
	 * itself are added. For 2 data bytes the inner block is 6 bytes, 8 with its prefix, 13 with
	 * the head, and the outer value is 15, the full packet size.
	 */
	public static byte[] buildRequestPacket(byte[] data) {
		byte[] head = new byte[] {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69};
		byte[] data_len = new byte[] {(byte)0x00};
		byte[] bs = new byte[] {(byte)0x06,(byte)0x00,(byte)0xFF};
		bs = ByteUtils2.concat(bs, data);
		bs = ByteUtils2.concat(bs, data_len);
		byte[] send_len_bytes = ByteUtils2.shortToBytes(bs.length);
		bs = ByteUtils2.concat(send_len_bytes, bs);
		// Swaps the two length bytes just prepended, so the inner length is stored in the opposite
		// byte order to the outer one added below.
		bs[0] = send_len_bytes[1];
		bs[1] = send_len_bytes[0];
		bs = ByteUtils2.concat(head, bs);
		send_len_bytes = ByteUtils2.shortToBytes(bs.length + 2);
		bs = ByteUtils2.concat(send_len_bytes, bs);
		DeviceLog.d("SENTER.DEVICE_LOG", "请求:" + ByteUtils2.toHex(bs));
		return bs;
	}
}
