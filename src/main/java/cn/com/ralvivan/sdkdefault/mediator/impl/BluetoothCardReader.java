/*
 * Drives a Bluetooth card reader from a background HandlerThread. It opens the reader, sends the
 * reader's serial to a remote service through bluenetcomm, parses the card frame that comes back,
 * and turns the result into JSON for a caller that blocks until the read ends. startRead resets
 * the per-read state and connects, then polls readState and readDone until messages handled on
 * this thread set them. handleLargeResponse splits the frame into card data, a photo blob and
 * optional trailer fields. The photo is then either decoded locally or sent over a second socket
 * and received in onReceive. Separate synchronous methods exchange fixed hex command strings with
 * the card to read an identifier, run check groups or write a record.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.listener.FrameListener;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.socket.SocketConnection;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs its own looper thread. workHandler, built in onLooperPrepared, handles result messages on
 * that thread, while the public read methods run on the caller's thread and talk to the reader
 * synchronously.
 */
public class BluetoothCardReader extends HandlerThread implements FrameListener {

	/**
	 * Last JSON built by buildResultJson; it is logged when building fails.
	 */
	private String resultJson;

	/**
	 * Bluetooth link to the reader, set by openDevice and nulled by closeDevice. Every write is
	 * guarded by a null check, and a null channel leaves lastResult at 248.
	 */
	private BluetoothCardMediator channel = null;

	/**
	 * Caller's handler. It receives forwarded result codes and the device open and close notices
	 * (112, 113, 128, 129) with the device name.
	 */
	private Handler callback;

	/**
	 * Static, so it is replaced for every instance whenever any reader's looper is prepared. It is
	 * null until the first looper has started.
	 */
	private static Handler workHandler;

	private BluetoothDevice device;

	/**
	 * Sent to the server by connectServer. startRead fills it from the SIM serial and falls back
	 * to a fixed value when none is available.
	 */
	private String iccid = "";

	private String meid = "";

	private String host;

	private String keyName = "";

	/**
	 * Port for the netComm connection; the photo session in handleLargeResponse uses port + 2.
	 */
	private int port;

	private String deviceAddress;

	private Context context;

	/**
	 * Remaining retries, shared by all instances. The failure handlers decrement it first and
	 * retry only while it stays >= 0, so the 0 set by startRead allows no retry.
	 */
	private static int retryCount = 0;

	/**
	 * Accumulates fields from the card and photo messages; buildResultJson serialises it.
	 */
	private IdentityCardZ cardInfo = new IdentityCardZ();

	private String samId = "";

	/**
	 * True while a failure handler is retrying connectServer; it suppresses the connected notice
	 * to the callback on retries.
	 */
	private boolean reconnecting = false;

	private boolean cardBusy = false;

	private boolean readBusy = false;

	/**
	 * Outcome code read by the polling buildResultJson on another thread: -2 pending (set by
	 * startRead), 0 success, 1 card state change, 2 card errors exhausted, -1 server unreachable,
	 * 5 frame or photo failure.
	 */
	private volatile int readState = 0;

	private volatile int phase = 0;

	private int mode = 0;

	/**
	 * Result of the latest channel.write. The value 248 is treated throughout as a failed write.
	 */
	private int lastResult = 0;

	/**
	 * Native network link, created in openDevice only when none exists. Handlers close and null it
	 * when a read fails, and handleLargeResponse does the same once the card frame arrives.
	 */
	private bluenetcomm netComm = null;

	/**
	 * Uppercased reader serial from connectServer. It selects the page size and debug mode and
	 * feeds getSerialSuffix.
	 */
	String serialNo = "";

	/**
	 * Socket used to send the photo blob when readMode is not 0. Its replies arrive in onReceive,
	 * which then releases it.
	 */
	private SocketConnection session = null;

	/**
	 * Local photo path for readMode 0. Writes the blob to image.wlt in app storage, converts it to
	 * image.bmp with DecodeWlt, and posts a 40000004 message carrying the bitmap as JPEG bytes. On
	 * any exception, a zeroed 1024-byte placeholder is posted with readState 5, so the waiting
	 * read ends with that code.
	 */
	private void decodePhoto(byte[] wlt) {

		Logger.d("SENTER.DEVICE_LOG", "send getImageInfo: data len=" + wlt.length + ByteUtils2.toHex(wlt));
		if (wlt == null) {
			return;
		}
		File wltFile = context.getFileStreamPath("image.wlt");
		File bmpFile = context.getFileStreamPath("image.bmp");
		String wltPath = wltFile.getAbsolutePath();
		String bmpPath = bmpFile.getAbsolutePath();
		FileOutputStream dos = null;
		DecodeWlt special = new DecodeWlt();
		try {
			dos = new FileOutputStream(wltPath);
			dos.write(wlt);
			dos.close();
			int iResult = special.Wlt2Bmp(wltPath, bmpPath);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A positive result means the bitmap was written. Otherwise no photo message is posted
			// from here, and readDone stays false.
			if (iResult > 0) { // 转换ok
				Message msg = new Message();
				msg.what = 40000004;
				msg.obj = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.bitmapToJpegBytes(BitmapFactory.decodeFile(bmpPath));
				workHandler.sendMessage(msg);
			}
			// Deletes the intermediate wlt file and then the bmp, so neither stays in app storage.
			File bmpfile = new File(wltPath);
			if (bmpfile.isFile() && bmpfile.exists())
				if (bmpfile.delete()) {
					Logger.d("SENTER.DEVICE_LOG", "删除成功");
				} else {
					Logger.d("SENTER.DEVICE_LOG", "删除失败");
				}
			File fileToDelete = new File(bmpPath);
			if (fileToDelete.isFile() && fileToDelete.exists())
				if (fileToDelete.delete()) {
					Logger.d("SENTER.DEVICE_LOG", "删除成功photo");
				} else {
					Logger.d("SENTER.DEVICE_LOG", "删除失败");
				}
		} catch (Exception e) {
			// Marks the failure before posting, so the 40000004 handler keeps readState 5 rather
			// than setting 0.
			readState = 5;
			byte[] errorPhoto = new byte[1024];
			Arrays.fill(errorPhoto, (byte) 0x00);
			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = errorPhoto;
			if (workHandler != null) {
				workHandler.sendMessage(msg);
			}
		} finally {
			if (dos != null)
				try {
					dos.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Runs a fixed group of select commands and returns only the last reply's hex, with spaces
	 * removed. Types 1 and 2 use different paths; any other type returns null. If an earlier step
	 * fails, closeDevice nulls the channel, so the final step leaves lastResult at 248 and also
	 * returns null.
	 */
	private String readCardFile(int type) {
		String cardid = null;
		if (1 == type) {
			transceiveHex("A0A40000023F00");
			transceiveHex("A0A40000027F20");
			transceiveHex("A0A40000026F07");
			cardid = transceiveHex("A0B0000009");
		} else if (2 == type) {
			transceiveHex("A0A40000023F00");
			transceiveHex("A0A40000027FF0");
			transceiveHex("A0C0000016");
			transceiveHex("A0A40000026F07");
			cardid = transceiveHex("A0B0000009");
		}
		// Returns null if the last step returned null or type is neither 1 nor 2.
		return cardid == null ? null : cardid.replace(" ", "");
	}

	/**
	 * Starts the looper thread at once. workHandler becomes available only after onLooperPrepared
	 * has run on that thread.
	 */
	public BluetoothCardReader(Handler callback, Context context) {
		super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.callback = callback;
		this.context = context;
		start();

	}

	/**
	 * Writes a fixed handshake frame and logs the reply. It returns false, after closing the
	 * device, only when the write fails; any reply content counts as success.
	 */
	public boolean sendHandshake() {
		// 连接握手
		byte[] connData = { 0x12, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x0B, 0x06,
				0x00, (byte) 0xFF, (byte) 0xF2, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// Preset to the failure code so that a missing channel is treated as a failed write; the
		// same pattern repeats before every write.
		lastResult = 248;
		if (channel != null)
			lastResult = channel.write(connData);
		if (lastResult == 248) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return false;
		}
		byte[] data = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);
		Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));
		return true;
	}

	/**
	 * Matches a 22-character reply whose first 18 characters are all F in any case and whose last
	 * four are 9000, e.g. FFFFFFFFFFFFFFFFFF9000. readCardId uses it to decide whether to try the
	 * second path.
	 */
	private boolean isBlankId(String cardid) {

		if (cardid.length() == 22 && "FFFFFFFFFFFFFFFFFF".equals(cardid.substring(0, 18).toUpperCase()) && "9000".equals(cardid.substring(18, 22))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends writeCommandB, reads the reader's serial frame and tunes DeviceProtocol by that
	 * serial, then opens netComm to host:port with the device IDs and the serial payload. A failed
	 * connect or any exception writes writeCommandE and posts 90000001, which enters the retry
	 * path. If the write fails or the reply is a no-card response, nothing is posted.
	 */
	private synchronized void connectServer() {
		serialNo = "";
		try {
			Logger.d("SENTER.DEVICE_LOG", "MEID: " + meid);
			Logger.d("SENTER.DEVICE_LOG", "ICCID: " + iccid);
			Logger.d("SENTER.DEVICE_LOG", "strKeyNM: " + keyName);
			lastResult = 248;
			lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandB);

			if (lastResult != 248) {

				byte[] buff = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);

				if (!cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(buff)) {
					Logger.d("SENTER.DEVICE_LOG", "getblueserial:" + ByteUtils2.toHex(buff));
					serialNo = new String(buff).toUpperCase();
					Logger.d("SENTER.DEVICE_LOG", "getblueserial:" + serialNo);
					// Serial markers pick the settings: the listed 710 variants use page size 80
					// without debug, 710BM uses 250 without debug, and any other serial uses 250
					// with debug. These static settings are shared by every user of
					// DeviceProtocol.
					if (serialNo.contains("710__") || serialNo.contains("710_B") || serialNo.contains("710B_") || serialNo.contains("710A_")
							|| serialNo.contains("710_A") || serialNo.contains("710 B") || serialNo.contains("710B ")) {
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.pageSize = 80;
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.debugEnabled = false;
					} else if (serialNo.contains("710BM")) {
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.pageSize = 250;
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.debugEnabled = false;
					} else {
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.pageSize = 250;
						cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.debugEnabled = true;
					}

					// Trims the frame to its own length field. It keeps bytes from index 2 up to
					// the value read from the first two bytes, then prefixes the new length; for a
					// field of 20, bytes 2..19 remain and the prefix encodes 18.
					int len = ByteUtils2.bytesToShort(new byte[] { buff[0], buff[1] });
					buff = Arrays.copyOfRange(buff, 2, len);

					buff = ByteUtils2.concat(ByteUtils2.shortToBytes(buff.length), buff);

					if (!netComm.Connect(host, port, meid, iccid, keyName, buff, cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.debugEnabled)) {
						if (channel != null)
							lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
						workHandler.sendEmptyMessage(90000001);
					} else {
						Logger.d("SENTER.DEVICE_LOG", "服务器连接成功！" + "" + host + ":" + port);
						// Only the first successful connect of a read notifies the caller; retries
						// stay silent.
						if (!reconnecting && null != callback) {
							callback.sendEmptyMessage(10000001);
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.d("SENTER.DEVICE_LOG", "服务器连接失败: " + host + ":" + port);
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			workHandler.sendEmptyMessage(90000001);
		}
	}

	/**
	 * Sends the select-file command. It returns -1 after closing the device on a failed write or a
	 * no-card reply, and 0 otherwise; readCardIdentity ignores the result.
	 */
	private int prepareSam() {
		byte[] pkg = null;
		// 主目录选择
		pkg = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.selectFileCommand);
		lastResult = 248;
		if (channel != null)
			lastResult = channel.write(pkg);
		if (lastResult == 248) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return -1;
		}
		byte[] data = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);
		Logger.d("SENTER.DEVICE_LOG", "getsendroot:" + ByteUtils2.toHex(data));
		if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(data)) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return -1;
		}

		return 0;
	}

	/**
	 * Requires a non-null session. onReceive calls it once the photo reply has been handled.
	 */
	private void releaseSession() {
		try {
			session.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		session = null;
	}

	/**
	 * Set only by the photo handler. buildResultJson waits on it, and the failure handlers clear
	 * it.
	 */
	private boolean readDone;

	/**
	 * Blocking entry point. Resets per-read state, reads the SIM serial and device ID, connects
	 * synchronously, then waits in buildResultJson. It returns the JSON, "-1" when no device has
	 * been opened, or a code from buildResultJson. It must not run on this reader's own looper
	 * thread, because the messages that end the wait are handled there.
	 */
	public String startRead() {
		readDone = false;
		// -2 is not among the codes that buildResultJson stops on, so the wait continues until a
		// handler changes the state.
		readState = -2;
		if (null == device) {
			return "-1";
		}
		mode = 0;
		phase = 1;
		retryCount = 0;
		reconnecting = false;
		cardBusy = false;
		readBusy = false;
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		iccid = telephonyManager.getSimSerialNumber();
		// ICCID falls back to a fixed string when the SIM serial is null or empty; meid is used as
		// returned.
		if (iccid == null || iccid.length() <= 0) {
			iccid = "8986009615159A606708";
		}
		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		meid = tm.getDeviceId();
		Logger.d("SENTER.DEVICE_LOG", "MEID: " + meid);
		connectServer();

		return buildResultJson();
	}

	/**
	 * Acts only once a device has been resolved. Closes the channel, reports 128 or 129 to the
	 * callback with the device name, and then nulls the channel. Returns false with no device, no
	 * channel or a failed close.
	 */
	public boolean closeDevice() {
		boolean bIsClose = false;
		if (null != device) {
			if (null != channel) {
				bIsClose = channel.close();
			}
			if (bIsClose) {
				Logger.d("SENTER.DEVICE_LOG", "blue close成功");
				if (null != callback)
					callback.obtainMessage(128, device.getName()).sendToTarget();
			} else {
				Logger.d("SENTER.DEVICE_LOG", "blue close失败");
				if (null != callback)
					callback.obtainMessage(129, device.getName()).sendToTarget();
			}

			channel = null;
		}
		return bIsClose;
	}

	/**
	 * State 2 sets readState 1 and exhausts the retries before posting 90000008, so the waiting
	 * read returns 1. Any other state goes through the 10002 error path.
	 */
	public void onStateChanged(int state) {

		if (state == 2) {
			readState = 1;
			retryCount = -1;
			workHandler.sendEmptyMessage(90000008);
		} else {
			workHandler.sendEmptyMessage(10002);
		}
	}

	/**
	 * Reply from the photo session. On an OK status, the payload starts after 8 bytes when bytes
	 * 2..3 are 01 90, or after 6 bytes when bytes 0..1 are; with neither, null is posted as the
	 * photo. Either way a 40000004 message ends the read and the session is released.
	 */
	@Override
	public void onReceive(byte[] echo) {
		Logger.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils2.toHex(echo));
		if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isOkStatus(echo)) {
			byte[] dataAll = null;
			if (echo[2] == 0x01 && echo[3] == (byte) 0x90) {
				dataAll = Arrays.copyOfRange(echo, 8, echo.length);
			} else if (echo[0] == 0x01 && echo[1] == (byte) 0x90) {
				dataAll = Arrays.copyOfRange(echo, 6, echo.length);
			}

			Logger.d("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils2.toHex(dataAll));

			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = dataAll;
			workHandler.sendMessage(msg);

			releaseSession();

		} else {
			// Failure posts a zeroed 1024-byte placeholder with readState 5, so the read returns
			// code 5 instead of waiting for its timeout.
			readState = 5;
			byte[] errorPhoto = new byte[1024];
			Arrays.fill(errorPhoto, (byte) 0x00);
			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = errorPhoto;
			if (workHandler != null) {
				workHandler.sendMessage(msg);
			}
			releaseSession();
		}
	}

	/**
	 * Parses the full card frame. It first sends writeCommandE and closes netComm, then unpacks
	 * the frame, checks it against its length fields and builds an IdentityCard. Each malformed
	 * length calls rejectFrame, which sets readState 5 and closes the device without posting, so
	 * the waiting read returns 5 at its next poll.
	 */
	public void handleLargeResponse(byte[] data, int nRcvLen, byte[] baDN) {
		byte[] wltImage = null, checkCode = null, cardData = null, wltData = null, buuid = null, btimetag = null, bsignstr = null;
		Logger.d("SENTER.DEVICE_LOG", ">1024");
		if (channel != null)
			channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);

		if (null != netComm) {
			netComm.Close();
		}
		netComm = null;

		byte[] dataAll = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.extractPayload(data);
		dataAll = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.unpackFrames(dataAll);

		if (!hasRange(dataAll, 0, 14)) {
			rejectFrame();
			return;
		}

		int index = 0;
		// Header bytes 10..11 and 12..13 hold big-endian lengths of the card data and the photo;
		// 0x01 0x00 gives 256. Card data starts at offset 14, and the photo follows it.
		int cardDatalen = (dataAll[10] & 0xFF) * 256 + (dataAll[11] & 0xFF);
		int wltDatalen = (dataAll[12] & 0xFF) * 256 + (dataAll[13] & 0xFF);
		if (!hasRange(dataAll, 14, cardDatalen) || !hasRange(dataAll, 14 + cardDatalen, wltDatalen)) {
			rejectFrame();
			return;
		}
		index = index + 14 + cardDatalen;
		cardData = new byte[cardDatalen];
		System.arraycopy(dataAll, 14, cardData, 0, cardDatalen);

		// parseIdentityCard receives the whole unpacked frame, not only cardData.
		IdentityCard identityCard = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.parseIdentityCard(dataAll);

		Logger.d("SENTER.DEVICE_LOG", "all:" + ByteUtils2.toHex(dataAll));

		identityCard.DN = ByteUtils2.toHexWithSpaces(baDN);
		identityCard.SAMID = samId;

		identityCard.originalBytes = cardData;
		String encode = Base64.encodeToString(cardData, Base64.NO_WRAP);
		identityCard.originalString = encode;

		// 获取图片的长度和图片数据
		wltImage = new byte[wltDatalen];
		System.arraycopy(dataAll, index, wltImage, 0, wltDatalen);
		// Photo payload for the session: four fixed bytes, then the photo length from intToBytes,
		// then the photo.
		wltData = ByteUtils2.concat(ByteUtils2.concat(new byte[] { (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90 },
				ByteUtils2.intToBytes(wltDatalen)), wltImage);

		index = index + wltDatalen;
		// A trailer is read only when the frame extends at least six bytes past the photo. The
		// byte at index is skipped, and bytes index+1..index+5 form the marker. Five 0xAA bytes
		// precede a 32-byte check code. Five 0xBB bytes precede three fields, uuid, time tag and
		// signature, each a two-byte length from bytesToShort followed by that many bytes.
		if (dataAll.length > index + 5) {
			if (dataAll[index + 1] == (byte) 0xAA && dataAll[index + 2] == (byte) 0xAA && dataAll[index + 3] == (byte) 0xAA
					&& dataAll[index + 4] == (byte) 0xAA && dataAll[index + 5] == (byte) 0xAA) {
				if (!hasRange(dataAll, index + 6, 32)) {
					rejectFrame();
					return;
				}
				checkCode = new byte[32]; // 32字节校验码
				System.arraycopy(dataAll, index + 6, checkCode, 0, 32);
				Logger.d("SENTER.DEVICE_LOG", "checksum:" + ByteUtils2.toHex(checkCode));
				String strCheckCode = new String(checkCode);
				identityCard.checkcode = strCheckCode;
				Logger.d("SENTER.DEVICE_LOG", strCheckCode);
			} else if (dataAll[index + 1] == (byte) 0xBB && dataAll[index + 2] == (byte) 0xBB && dataAll[index + 3] == (byte) 0xBB
					&& dataAll[index + 4] == (byte) 0xBB && dataAll[index + 5] == (byte) 0xBB) {

				index = index + 6;
				if (!hasRange(dataAll, index, 2)) {
					rejectFrame();
					return;
				}
				// The two index++ steps move past the length field as it is read.
				int uuidSize = ByteUtils2.bytesToShort(new byte[] { dataAll[index++], dataAll[index++] });
				if (!hasRange(dataAll, index, uuidSize)) {
					rejectFrame();
					return;
				}
				buuid = new byte[uuidSize];
				System.arraycopy(dataAll, index, buuid, 0, uuidSize);
				Logger.d("SENTER.DEVICE_LOG", "buuid:" + ByteUtils2.toHex(buuid));
				String strUuid = new String(buuid);
				Logger.d("SENTER.DEVICE_LOG", strUuid);
				identityCard.Uuid = strUuid;

				index = index + uuidSize;
				if (!hasRange(dataAll, index, 2)) {
					rejectFrame();
					return;
				}
				int timeSize = ByteUtils2.bytesToShort(new byte[] { dataAll[index++], dataAll[index++] });
				if (!hasRange(dataAll, index, timeSize)) {
					rejectFrame();
					return;
				}
				btimetag = new byte[timeSize];
				System.arraycopy(dataAll, index, btimetag, 0, timeSize);
				Logger.d("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils2.toHex(btimetag));
				String strTimetag = new String(btimetag);
				Logger.d("SENTER.DEVICE_LOG", strTimetag);
				identityCard.TimeTag = strTimetag;

				index = index + timeSize;
				if (!hasRange(dataAll, index, 2)) {
					rejectFrame();
					return;
				}
				int signSize = ByteUtils2.bytesToShort(new byte[] { dataAll[index++], dataAll[index++] });
				if (!hasRange(dataAll, index, signSize)) {
					rejectFrame();
					return;
				}
				bsignstr = new byte[signSize];
				System.arraycopy(dataAll, index, bsignstr, 0, signSize);
				Logger.d("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils2.toHex(bsignstr));
				String strSign = new String(bsignstr);
				Logger.d("SENTER.DEVICE_LOG", strSign);
				identityCard.SignStr = strSign;
			}

		} else {
			// Without a trailer, the optional fields are set to empty strings.
			identityCard.checkcode = "";
			identityCard.Uuid = "";
			identityCard.TimeTag = "";
			identityCard.SignStr = "";
		}

		identityCard.picwlt = wltImage;

		// When readMode is not 0 (openDevice sets 1), the photo goes to host at port + 2 and comes
		// back through onReceive. When it is 0, the 30000003 handler decodes the photo locally.
		if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readMode != 0) {
			session = new SocketConnection();
			boolean b = false;
			try {
				b = session.connect(host, port + 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the session cannot connect, the card data is still delivered with readState 5,
			// and this return skips closeDevice.
			if (!b) {
				readState = 5;
				Message msg = new Message();
				msg.what = 30000003;
				msg.obj = identityCard;
				workHandler.sendMessage(msg);
				return;
			}

			session.setListener(this);
			session.send(wltData);
		}

		// 读卡操作完成
		Message msg = new Message();
		msg.what = 30000003;
		msg.obj = identityCard;
		Logger.d("SENTER.DEVICE_LOG", "send READ_CARD_SUCCESS:");
		workHandler.sendMessage(msg);
		closeDevice();

	}

	/**
	 * Written as offset <= buf.length - length so that offset + length cannot overflow. A 20-byte
	 * buffer admits offset 14 with length 6, but not offset 15 with length 6.
	 */
	private static boolean hasRange(byte[] buf, int offset, int length) {
		return buf != null && offset >= 0 && length >= 0 && offset <= buf.length - length;
	}

	private void rejectFrame() {
		readState = 5;
		closeDevice();
	}

	/**
	 * 打开蓝牙设备链接
	 *
	 * @param address 蓝牙设备地址
	 */
	public boolean openDevice(String address) {
		// Forces readMode 1, resolves the device by address and opens a new channel. netComm is
		// created only when none exists, using the current workHandler. The callback gets 112 or
		// 113 with the device name.
		int sdkInt = Build.VERSION.SDK_INT;

		// 设置模式
		cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readMode = 1;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		if (null == device) {
			return false;
		}
		deviceAddress = address;
		channel = new BluetoothCardMediator(device, callback);
		boolean bIsOpen;
		bIsOpen = channel.open();

		if (netComm == null) {
			netComm = new bluenetcomm(channel, this, workHandler);
			netComm.setJNIEnv();
		}

		if (bIsOpen) {
			// After a successful open, the reader is sent writeCommandE before the caller is
			// notified.
			lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);

			Logger.d("SENTER.NFC_CARD_LOG", "open blue ok2");
			if (null != callback)
				callback.obtainMessage(112, device.getName()).sendToTarget();
		} else {
			Logger.d("SENTER.NFC_CARD_LOG", "open blue failed");
			if (null != callback)
				callback.obtainMessage(113, device.getName()).sendToTarget();
		}
		return bIsOpen;
	}

	/**
	 * 写卡模块
	 *
	 * @param imsi
	 *            IMSI号字符串
	 */
	public boolean verifyWithScript(String imsi, String newPhone) {
		// Runs a fixed command script that ends by writing a record built from newPhone, then
		// sends a command built from imsi. Returns true only when the final reply is 9000, and
		// every path closes the device.
		byte[] scriptBuffer = null;

		// Example: newPhone +8612345678901 becomes 80198612345678901F (18 characters), and
		// swapping each character pair gives 0891682143658709F1. An odd-length string loses its
		// last character, because len is half the length rounded down.
		String imsiStr = "801986" + newPhone.replace("+86", "") + "F";

		// 补位
		String newString = "";
		int len = imsiStr.length() / 2;

		for (int i = 0; i < len; i++) {
			newString = newString + imsiStr.substring(1, 1 + 1) + imsiStr.substring(0, 0 + 1);
			imsiStr = imsiStr.substring(2);
		}

		newString = "A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + newString
				+ "FFFFFFFFFFFF";

		// Entries are separated by '!', so the loop starts at 1 to skip the leading empty entry.
		// Each entry has the form command,S,,expected: the text after ',,' is the expected reply,
		// and the text before the first ',' is the hex command.
		String scriptString = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!" + newString + ",S,,9000";
		String[] scriptcommand = scriptString.split("!");
		for (int i = 1; i < scriptcommand.length; i++) {
			boolean bScriptBad = false;
			String sCommand = scriptcommand[i];
			String command = "error", ret = "-1";
			int iRet = sCommand.indexOf(",,");
			if (-1 != iRet) {
				ret = sCommand.substring(iRet + 2).trim();
				command = sCommand.substring(0, iRet);
			} else {
				Logger.error("", "写卡脚本格式解析返回字符错误！");
				closeDevice();
				return false;
			}
			iRet = command.indexOf(",");
			if (-1 != iRet) {
				command = command.substring(0, iRet);
			} else {
				Logger.error("", "写卡脚本格式解析脚本命令错误！");
				closeDevice();
				return false;
			}
			scriptBuffer = new byte[command.length() / 2];
			int nIndex = 0;
			for (int k = 0; k < command.length(); k = k + 2) {
				scriptBuffer[nIndex++] = (byte) Integer.parseInt(command.substring(k, k + 2), 16);
			}

			byte[] script = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(scriptBuffer);
			lastResult = 248;
			if (channel != null)
				lastResult = channel.write(script);
			if (lastResult == 248) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return false;
			}
			byte[] data = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);
			Logger.d("SENTER.DEVICE_LOG", "getsendzhiling1:" + ByteUtils2.toHex(data));
			if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(data)) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return false;
			}
			String respond = "";
			for (int k = 2; k < data.length; k++) {
				respond = respond + String.format("%02x", data[k]);
			}
			// 9FXX accepts any reply whose first byte is 9F. Any other expectation is compared
			// case-sensitively with the lowercase hex reply.
			if ("9FXX".equals(ret)) {
				String noRet = respond.substring(0, 2).toUpperCase();
				if (!"9F".equals(noRet)) {
					bScriptBad = true;
				}
			} else {
				String str = respond;
				String retStr = "";
				String[] myretStr = str.split(" ");
				for (int k = 0; k < myretStr.length; k++) {
					retStr += myretStr[k];
					retStr = retStr.trim();
				}

				if (!retStr.equals(ret)) {
					bScriptBad = true;
				}
			}

			if (bScriptBad) {
				closeDevice();
				return false;
			}
		}

		// Builds '809' plus imsi with each character pair swapped, and writes it twice after
		// A0F4000012. imsi must have odd length so the total is even; otherwise substring(i, i +
		// 2) throws on the last pair. Example: imsi 123 gives 809123, which becomes 081932.
		imsiStr = "809" + imsi;
		newString = "";

		for (int i = 0; i < imsiStr.length(); i += 2) {
			newString = newString + imsiStr.substring(i, i + 2).substring(1, 2) + imsiStr.substring(i, i + 2).substring(0, 1);
		}
		imsiStr = "A0F4000012" + newString + newString;
		Logger.d("SENTER.DEVICE_LOG", "IMSI String:" + imsiStr);
		scriptBuffer = new byte[imsiStr.length() / 2];
		int index = 0;
		for (int j = 0; j < imsiStr.length(); j = j + 2) {
			scriptBuffer[index++] = (byte) Integer.parseInt(imsiStr.substring(j, j + 2), 16);
		}
		byte[] script = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(scriptBuffer);
		lastResult = 248;
		if (channel != null)
			lastResult = channel.write(script);
		if (lastResult == 248) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return false;
		}
		byte[] data = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);

		if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(data)) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return false;
		}
		String respond = "";

		for (int k = 2; k < data.length; k++) {
			respond = respond + String.format("%02x", data[k]);
		}

		if (respond.equals("9000")) {
			closeDevice();
			return true;
		} else {
			closeDevice();
			return false;
		}
	}

	/**
	 * 读取身份证信息模块
	 */
	@SuppressWarnings("unused")
	public int readCardIdentity(byte[] ICCID) {
		// Runs three command groups in order, checking each write for failure and each reply for
		// no-card. Returns -1 on any I/O failure or a bad final reply, 1 when the last
		// readNameCommands reply is not the expected pattern, and 0 when both checks pass; every
		// path closes the device. ICCID must be a caller buffer large enough for the decoded ASCII
		// identifier copied into it.
		byte[] sendData = null;
		byte[] dataAll = null;
		for (byte[] readPhotoCommand : cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readPhotoCommands) {
			sendData = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(readPhotoCommand);

			lastResult = 248;
			if (channel != null)
				lastResult = channel.write(sendData);
			if (lastResult == 248) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}

			dataAll = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);

			if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(dataAll)) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}
		}
		// 解析iccid值
		String iccid = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.decodeCcid(dataAll);

		// An identifier containing eight zeros in a row, or an empty one, is rejected.
		if (iccid.indexOf("00000000") < 0 && iccid.length() != 0) {
			byte[] selectICCID = new byte[iccid.getBytes().length];
			System.arraycopy(iccid.getBytes(), 0, ICCID, 0, iccid.getBytes().length);
			Logger.d("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils2.toHex(iccid.getBytes()));
		} else {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return -1;
		}

		for (int i = 0; i < cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readNameCommands.length; i++) {
			sendData = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readNameCommands[i]);

			lastResult = 248;
			if (channel != null)
				lastResult = channel.write(sendData);

			if (lastResult == 248) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}

			dataAll = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);

			if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(dataAll)) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}
		}

		// The reply must hold 11 bytes after its two-byte header, i.e. 22 hex characters: 18 F
		// characters, then 9000. Any other reply ends here with 1, after prepareSam.
		String respond = "";
		for (int k = 2; k < dataAll.length; k++) {
			respond = respond + String.format("%02x", dataAll[k]);
		}

		if (respond.length() != 22) {
			prepareSam();
			closeDevice();
			return 1;
		}
		String cardType = respond.substring(0, 18);
		String cardResult = respond.substring(18, 22);

		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cardType)) {

			prepareSam();
			closeDevice();
			return 1;
		}
		if (!"9000".equalsIgnoreCase(cardResult)) {

			prepareSam();
			closeDevice();
			return 1;
		}

		for (int i = 0; i < cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readAddressCommands.length; i++) {
			sendData = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readAddressCommands[i]);

			lastResult = 248;
			if (channel != null)
				lastResult = channel.write(sendData);

			if (lastResult == 248) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}

			dataAll = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);

			if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(dataAll)) {
				if (channel != null)
					lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
				closeDevice();
				return -1;
			}
		}

		// prepareSam runs whatever the address replies were. Its own failure closes the device,
		// but the check below still runs.
		prepareSam();

		respond = "";
		for (int k = 2; k < dataAll.length; k++) {
			respond = respond + String.format("%02x", dataAll[k]);
		}
		if (respond.length() != 22) {

			closeDevice();
			return -1;
		}
		String cardType2 = respond.substring(0, 18);
		String cardResult2 = respond.substring(18, 22);

		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cardType2)) {
			closeDevice();
			return -1;
		}
		if (!"9000".equalsIgnoreCase(cardResult2)) {
			closeDevice();
			return -1;
		}

		closeDevice();
		return 0;
	}

	/**
	 * Polls every 250 ms on the calling thread. States 1, 2, -1 and 5 end the wait at once and
	 * return that code as text; after 200 polls (about 50 s) it posts 10002 and returns 3. Once
	 * readDone is set, a non-zero state posts 10002 and is returned, while state 0 builds the JSON
	 * from cardInfo. Returns 4 if building fails.
	 */
	public String buildResultJson() {
		int cnt = 0;
		while (!readDone) {
			SystemClock.sleep(250);
			if (readState == 1 || readState == 2 || readState == -1 || readState == 5) {

				Logger.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", readState));
				return String.format("%d", readState);
			}
			cnt++;
			if (cnt > 200) // 200*250ms = 50s
			{
				Logger.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
				workHandler.sendEmptyMessage(10002);
				return String.format("%d", 3);
			}
		}
		Logger.d("SENTER.STAGE_LOG", " iStateRet: " + readState);
		if (readState != 0) {
			Logger.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", readState));
			workHandler.sendEmptyMessage(10002);
			return String.format("%d", readState);
		}

		JSONObject res = new JSONObject();

		try {
			res.put("address", cardInfo.address);
			JSONArray arr = new JSONArray();
			// avatar is assigned by the photo handler in the same step that sets readDone.
			for (int i = 0, n = cardInfo.avatar.length; i < n; ++i)
				arr.put(cardInfo.avatar[i]);
			res.put("avatar", arr);
			res.put("birth", cardInfo.birth.trim());
			res.put("cardNo", cardInfo.cardNo.trim());
			res.put("dn", cardInfo.dn.trim());
			res.put("ethnicity", cardInfo.ethnicity.trim());
			res.put("name", cardInfo.name.trim());
			res.put("period", cardInfo.period.trim());
			res.put("SAMID", cardInfo.SAMID);
			res.put("sex", cardInfo.sex.trim());
			res.put("authority", cardInfo.authority.trim());
			res.put("pictureBase64", cardInfo.pictureBase64);

			// 港澳台居住证返回参数
			if (cardInfo.enname != null) {
				res.put("enname", cardInfo.enname.trim());
				res.put("version", cardInfo.version.trim());
				res.put("type", cardInfo.type.trim());
			} else {
				res.put("enname", cardInfo.enname);
				res.put("version", cardInfo.version);
				res.put("type", cardInfo.type);
			}

			// 返回身份证原始值、校验码
			arr = new JSONArray();
			if (null != cardInfo.originalBytes) {
				for (int i = 0, n = cardInfo.originalBytes.length; i < n; ++i)
					arr.put(cardInfo.originalBytes[i]);
			}
			res.put("originalBytes", arr);
			res.put("originalString", cardInfo.originalString);
			res.put("checkcode", cardInfo.checkcode);

			// 解析的参数
			res.put("Uuid", cardInfo.Uuid);
			res.put("TimeTag", cardInfo.TimeTag);
			res.put("SignStr", cardInfo.SignStr);

			// 返回照片原始数据 wlt
			arr = new JSONArray();
			if (null != cardInfo.picwlt) {
				for (int i = 0, n = cardInfo.picwlt.length; i < n; ++i)
					arr.put(cardInfo.picwlt[i]);
			}
			res.put("picwlt", arr);

			resultJson = res.toString();
			// 发送信息给界面显示
			if (null == resultJson || resultJson.length() < 2) {
				if (null != callback)
					callback.sendEmptyMessage(90000009);
			} else {
				if (null != callback)
					callback.sendEmptyMessage(30000003);
			}
			return resultJson;
		} catch (JSONException e) {
			Logger.d("SENTER.STAGE_LOG", resultJson);
			return "4";
		}
	}

	/**
	 * 设置远程服务器端口号
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns the text after the first underscore, else after the first space, else the whole
	 * serial. AB_CD and AB CD give CD, ABCD gives ABCD, and an empty serial gives an empty string.
	 */
	public String getSerialSuffix() {
		String temp = "";
		if (serialNo.length() > 0) {
			int nIndex = serialNo.indexOf("_") + 1;
			if (nIndex == 0)
				nIndex = serialNo.indexOf(" ") + 1; // 无下划线时按空格分隔
			if (nIndex >= 0)
				temp = serialNo.substring(nIndex, serialNo.length());
		}
		return temp;
	}

	/**
	 * 设置keyName
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * Converts an even-length hex string to bytes, wraps it with buildRequestPacket and exchanges
	 * it with the reader. Returns the reply after its two-byte header as lowercase hex, e.g. bytes
	 * xx xx 90 00 give 9000, or null after closing the device on a failed write or a no-card
	 * reply. An odd length or non-hex characters make parsing throw.
	 */
	public String transceiveHex(String command) {
		byte[] scriptBuffer = new byte[command.length() / 2];
		int index = 0;
		for (int j = 0; j < command.length(); j = j + 2) {
			scriptBuffer[index++] = (byte) Integer.parseInt(command.substring(j, j + 2), 16);
		}
		byte[] script = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.buildRequestPacket(scriptBuffer);
		Logger.d("SENTER.DEVICE_LOG", "send:" + ByteUtils2.toHex(script));
		lastResult = 248;
		if (channel != null)
			lastResult = channel.write(script);
		if (lastResult == 248) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return null;
		}
		byte[] data = cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readStreamResponse(channel);
		Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));
		if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.isNoCardResponse(data)) {
			if (channel != null)
				lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
			closeDevice();
			return null;
		}
		String respond = "";
		for (int k = 2; k < data.length; k++) {
			respond = respond + String.format("%02x", data[k]);
		}
		return respond;
	}

	/**
	 * Reads the identifier through path 1 and falls back to path 2 only when path 1 returns the
	 * blank pattern. Returns null when either read fails or path 2 is also blank.
	 */
	public String readCardId() {
		String cardid = null;

		String cardidtemp = readCardFile(1);
		if (cardidtemp == null) {
			return null;
		}
		if (isBlankId(cardidtemp)) {
			String cardidtemp2 = readCardFile(2);

			if (cardidtemp2 != null && !isBlankId(cardidtemp2)) {
				cardid = decodeId(cardidtemp2);
			}
		} else {
			cardid = decodeId(cardidtemp);
		}

		return cardid;
	}

	/**
	 * Takes the first 18 characters of a 22-character reply, swaps each pair and drops the first
	 * three, giving 15 characters; any other length returns null. Example: 123456789012345678
	 * swaps to 214365870921436587, which leaves 365870921436587.
	 */
	String decodeId(String orgid) {
		String idStr = null;
		if (orgid.length() != 22) {
			return null;
		} else {
			idStr = orgid.substring(0, 18).toUpperCase();
			Logger.d("", idStr);
			String temp = "";
			for (int i = 0; i < idStr.length() - 1; i = i + 2) {
				temp = temp + idStr.substring(i, i + 2).substring(1) + idStr.substring(i, i + 2).substring(0, 1);
			}
			temp = temp.substring(3);
			return temp;
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Builds workHandler on this thread's looper. Every result and failure message is handled here
	 * in order, so the sleeps and synchronous reconnects below block that thread.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		workHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Card error: sends writeCommandE, or without a channel forces retryCount to -1,
				// then decrements retryCount. While it stays >= 0 the read reconnects. Otherwise
				// it ends with readState 2, closes the device and netComm, and sends the callback
				// 90000009. With a channel and startRead's 0, the count becomes -1 and the read
				// ends.
				case 10002:
					if (null != channel) {
						lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
					} else {
						retryCount = -1;
					}
					readBusy = false;
					readDone = false;
					reconnecting = false;
					SystemClock.sleep(100);
					retryCount--;
					Logger.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + retryCount);
					if (retryCount >= 0) {
						reconnecting = true;
						connectServer();
					} else {
						readDone = false;
						readState = 2;
						closeDevice();
						if (null != netComm) {
							netComm.Close();
						}
						netComm = null;

						if (null != callback) {
							callback.sendEmptyMessage(90000009);
						}
						reconnecting = false;
					}
					break;
				case 10000001:
					if (null != callback) {
						callback.sendEmptyMessage(10000001);
					}
					break;
				// Forwards an integer payload; msg.obj must be an Integer, or the cast throws.
				case 20000002: {
					Message forward = new Message();
					forward.what = msg.what;
					forward.obj = ((Integer) msg.obj).intValue();
					if (null != callback) {
						callback.sendMessage(forward);
					}
					break;
				}
				// Copies the card fields into cardInfo and forwards the message unchanged; the
				// read is not finished until the photo message arrives.
				case 30000003:
					IdentityCard tempCard = new IdentityCard();
					tempCard = (IdentityCard) msg.obj;
					cardInfo.cardNo = tempCard.number;
					cardInfo.name = tempCard.name;
					cardInfo.sex = tempCard.sex;
					cardInfo.ethnicity = tempCard.ehtnic;
					cardInfo.address = tempCard.address;
					cardInfo.authority = tempCard.signedBy;

					cardInfo.originalBytes = tempCard.originalBytes;
					cardInfo.originalString = tempCard.originalString;

					cardInfo.checkcode = tempCard.checkcode;

					// 增加新开字段接受
					cardInfo.picwlt = tempCard.picwlt;
					cardInfo.Uuid = tempCard.Uuid;
					cardInfo.TimeTag = tempCard.TimeTag;
					cardInfo.SignStr = tempCard.SignStr;

					// 增加港澳台的参数
					cardInfo.enname = tempCard.enname;
					cardInfo.version = tempCard.version;
					cardInfo.type = tempCard.type;

					// readMode 0 means there is no photo session, so the photo is decoded here and
					// posted as 40000004.
					if (cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.readMode == 0) {
						Logger.d("test", "getImageInfo");
						decodePhoto(tempCard.picwlt);
					}

					String dateFrom = tempCard.startDate;
					String dateTo = tempCard.endDate;

					// Birthday 19900101 becomes 1990 年 01 月 01 日, and stays empty on a parse
					// failure. Validity dates become e.g. 2020.01.01-2040.01.01; an end date
					// containing 长期 is kept as is, and a parse failure leaves raw strings for
					// whatever was not yet converted.
					SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
					SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
					String dateOfBirth = "";
					try {
						dateOfBirth = sdf.format(sourceFormat.parse(tempCard.birthday));
					} catch (ParseException e) {

						e.printStackTrace();
					}
					cardInfo.birth = dateOfBirth;

					try {
						dateFrom = fromFormat.format(sourceFormat.parse(tempCard.startDate));
						if (tempCard.endDate.contains("长期")) {
							dateTo = tempCard.endDate;
						} else {
							dateTo = fromFormat.format(sourceFormat.parse(tempCard.endDate));
						}

					} catch (Exception e) {
						Logger.d("test", e.toString());
					}

					cardInfo.period = dateFrom + "-" + dateTo;
					cardInfo.dn = tempCard.DN;
					cardInfo.SAMID = tempCard.SAMID;
					Message msgBack = new Message();
					msgBack.what = msg.what;
					msgBack.obj = msg.obj;

					if (null != callback) {
						callback.sendMessage(msgBack);
					}
					reconnecting = false;
					break;
				// The photo message is the last step of a read: it sets readDone and, unless a
				// failure already set readState 5, readState 0, which releases the wait in
				// buildResultJson.
				case 40000004:
					if (readState != 5) {
						readState = 0;
					}
					readDone = true;
					byte[] photo = (byte[]) msg.obj;
					cardInfo.avatar = photo;
					// pictureBase64 carries the photo as Base64, while avatar keeps the raw bytes
					// for the JSON array.
					cardInfo.pictureBase64 = Base64.encodeToString(photo, Base64.DEFAULT);
					Message m = new Message();
					m.what = 40000004;
					m.obj = msg.obj;
					if (null != callback) {
						callback.sendMessage(m);
					}
					System.gc();

					break;
				// Server failure: decrements retryCount and reconnects while it stays >= 0.
				// Otherwise it closes the device and netComm, sets readState -1 and sends the
				// callback 90000001. With startRead's 0, the first failure ends the read.
				case 90000001:
					readBusy = false;
					readDone = false;
					retryCount--;
					SystemClock.sleep(100);
					Logger.d("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + retryCount);
					if (retryCount >= 0) {
						reconnecting = true;
						connectServer();
					} else {
						closeDevice();
						readDone = false;
						readState = -1;
						if (null != netComm) {
							netComm.Close();
						}
						if (null != callback) {
							callback.sendEmptyMessage(90000001);
						}
						reconnecting = false;
					}
					break;
				// State change from onStateChanged: tears down without consulting retryCount. It
				// sends writeCommandE, closes and drops netComm, closes the device and sends the
				// callback 90000008; the readState 1 set earlier ends the wait.
				case 90000008:
					if (null != channel) {
						lastResult = channel.write(cn.com.ralvivan.sdkdefault.helper.DeviceProtocol.writeCommandE);
					} else {
						retryCount = -1;
					}
					readBusy = false;
					readDone = false;
					reconnecting = false;
					if (null != netComm) {
						netComm.Close();
					}
					SystemClock.sleep(100);
					retryCount--;
					Logger.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + retryCount);
					readDone = false;
					closeDevice();
					netComm = null;
					if (null != callback) {
						callback.sendEmptyMessage(90000008);
					}
					reconnecting = false;
					break;
				default:

				}
			}
		};
	}
}
