/*
 * Runs a background looper thread that drives one identity-card read over a USB reader and a
 * native network bridge, then turns the result into JSON. openUsbDevice finds the reader and
 * registers it with the native otgnetcomm object. startReading connects to the server, then blocks
 * in buildResultJson, polling state that the looper thread changes. The native side calls
 * handleCardData, which parses the card frame and posts it to messageHandler; the photo arrives
 * later, through onReceive or saveAndDecodeImage, as a 40000004 message that ends the wait. Error
 * messages drive reconnects, counted down by retryCount.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.listener.FrameListener;
import cn.com.ralvivan.sdkdefault.socket.DebugLogger;

import com.ralvivan.ndk.otgnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FrameListener so that the DebugLogger socket opened in handleCardData can hand its
 * reply to onReceive.
 */
public class CardReaderThread extends HandlerThread implements FrameListener {

	/**
	 * 与读卡器通讯的USB传输对象
	 */
	private UsbCardMediator transport = null;
	private int status = 0;

	/**
	 * Static, so every instance shares one handler, and each new instance's onLooperPrepared
	 * replaces it. All internal state changes (card fields, done, retries) happen on this
	 * handler's thread.
	 */
	private static Handler messageHandler;
	/**
	 * Receives forwarded results and errors for the caller; every send to it checks for null
	 * first.
	 */
	private Handler callbackHandler;
	/**
	 * SAM卡号
	 */
	private String samId = "";
	/**
	 * True while a reconnect started by a retry is running; connectServer reports a successful
	 * connection (10000001) only when it is false.
	 */
	private boolean busy = false;

	/**
	 * 身份证号<br>
	 * 姓名<br>
	 * 性别<br>
	 * 民族<br>
	 * 出生<br>
	 * 住址<br>
	 * 签发机关<br>
	 * 有效期<br>
	 * 照片<br>
	 */
	private IdentityCardZ cardInfo = new IdentityCardZ();
	private Context context;

	private String jsonResult;
	/**
	 * Set only by the 40000004 handler; buildResultJson waits on it.
	 */
	private boolean done = false;
	/**
	 * Volatile because buildResultJson reads it on the caller's thread while the looper thread
	 * writes it. Besides the listed values, onStatusError sets 1.
	 */
	private volatile int resultCode = 0; // -2：初始状态 0：读卡成功 -1：连接服务器失败 2：重连失败 5：照片获取失败
	private volatile int stage = 0;

	/**
	 * Static counter shared across instances; each 90000001 or 10002 message decrements it, and a
	 * reconnect is tried only while it stays at 0 or above.
	 */
	private static int retryCount = 0;
	private String simSerial = "";
	private String imei = "";
	/**
	 * 服务器地址
	 */
	private String serverAddress;
	/**
	 * 服务器端口
	 */
	private int port;
	/**
	 * 会话编号
	 */
	private String sessionKey = "";

	/**
	 * Native network bridge created in the constructor; releaseNetComm sets it to null, after
	 * which no connect or close may run.
	 */
	private otgnetcomm netComm = null;
	private OTGCardReader.READER_STATUS readerStatus;
	/**
	 * Reader serial from the last connectServer call, upper-cased there; null if the reader gave
	 * none.
	 */
	String lastData = "";
	/**
	 * Side socket opened per read in handleCardData when readMode is nonzero; closeSecureChannel
	 * closes and clears it.
	 */
	private DebugLogger debugLogger = null;

	/**
	 * Starts the thread and blocks until its looper runs a posted task, so onLooperPrepared has
	 * already created messageHandler before any method can post to it. An interrupt while waiting
	 * only restores the thread's interrupt flag. setJNIEnv runs once here, before openUsbDevice
	 * hands the transport to netComm.
	 */
	public CardReaderThread(Handler callbackHandler, Context context) {
		super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.callbackHandler = callbackHandler;
		this.context = context;
		start();
		CountDownLatch prepared = new CountDownLatch(1);
		new Handler(getLooper()).post(prepared::countDown);
		try {
			prepared.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		netComm = new otgnetcomm();
		Logger.d("SENTER.STAGE_LOG", "register 2");
		netComm.setJNIEnv();
	}

	/**
	 * Runs on the looper thread, from the 30000003 handler, when readMode is 0. Buffers shorter
	 * than 1024 bytes are ignored and no message is sent, so nothing sets done for that read.
	 * Otherwise the raw photo is written to image.wlt in the app's files directory. DecodeWlt
	 * decodes it into image.bmp, and the result is re-encoded as JPEG bytes and posted as
	 * 40000004. Both files are deleted afterwards.
	 */
	private void saveAndDecodeImage(byte pBuffer[]) {
		if (pBuffer == null || pBuffer.length < 1024)
			return;

		File wlt = context.getFileStreamPath("image.wlt");
		File bmp = context.getFileStreamPath("image.bmp");
		String wltpath = wlt.getAbsolutePath(), bmppath = bmp
				.getAbsolutePath();

		FileOutputStream outputStream = null;
		DecodeWlt m_DecodeWlt = new DecodeWlt();

		try {

			outputStream = new FileOutputStream(wltpath);
			outputStream.write(pBuffer);
			outputStream.close();

			int result = m_DecodeWlt.Wlt2Bmp(wltpath, bmppath);
			try {
				// Sleeps one second on the looper thread after decoding, which delays every other
				// queued message by that long.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Logger.debug("result", result + "");

			// A decoder result that is not positive sends no photo message, so done stays false
			// until buildResultJson times out.
			if (result > 0) {
				Message message = new Message();
				message.what = 40000004;

				Bitmap bitmap = BitmapFactory.decodeFile(bmppath);
				byte[] bCardImage = DeviceProtocol.bitmapToJpegBytes(bitmap);

				message.obj = bCardImage;
				messageHandler.sendMessage(message);
			}

			File pFile = new File(wltpath);
			if (pFile.isFile() && pFile.exists()) {
				if (pFile.delete()) {
					Logger.d("SENTER.DEVICE_LOG", "");
				} else {
					Logger.d("SENTER.DEVICE_LOG", "");
				}
			}
			pFile = new File(bmppath);
			if (pFile.isFile() && pFile.exists()) {
				if (pFile.delete()) {
					Logger.d("SENTER.DEVICE_LOG", "");
				} else {
					Logger.d("SENTER.DEVICE_LOG", "");
				}
			}
		} catch (Exception e) {
			/**
			 * 返回出错
			 */
			resultCode = 5;
			// Any exception yields a 1024-byte zero-filled photo with resultCode 5; the 40000004
			// handler keeps 5 and marks the read done.
			byte[] result = new byte[1024];
			Arrays.fill(result, (byte) 0);

			Message message = new Message();
			message.what = 40000004;
			message.obj = result;
			if (messageHandler != null) {
				messageHandler.sendMessage(message);
			}

		} finally {
			// Closes the stream here when the write or the explicit close threw first.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Single entry point used by startReading, reset and both retry handlers.
	 */
	private void startConnect() {
		connectServer();
	}

	/**
	 * 关闭数据传输对象
	 */
	private void closeTransport() {
		// Close failures are swallowed and transport is always set to null afterwards, so methods
		// that use it need a new openUsbDevice first.
		try {

			if (transport != null) {
				transport.close();
			}
		} catch (Exception e) {
			Logger.d("SENTER.STAGE_LOG", "");
		}
		transport = null;
	}

	/**
	 * 连接服务器
	 */
	synchronized private void connectServer() {
		// Precondition: transport must be open. The reader serial selects the page size and debug
		// mode stored in DeviceProtocol's static fields, which later protocol calls share. The
		// serial bytes go to Connect with a length prefix from shortToBytes in front. Outcomes are
		// posted, not returned: a missing serial gives 90000008, a failed or throwing Connect
		// gives 90000001, and a success while busy is false gives 10000001.
		lastData = transport.getSerial();
		if (lastData == null) {
			messageHandler.sendEmptyMessage(90000008);
		} else {
			byte[] data = lastData.getBytes();
			byte temp[] = ByteUtils2.shortToBytes(data.length);
			Logger.d("SENTER.STAGE_LOG", lastData);

			// Upper-cased before matching, so the checks ignore the serial's case; lastData keeps
			// this form for getLastFieldValue.
			lastData = lastData.toUpperCase();
			if (lastData.contains("710__")
					|| lastData.contains("")
					|| lastData.contains("") || lastData.contains("")
					|| lastData.contains("") || lastData.contains("")
					|| lastData.contains("")) {
				DeviceProtocol.pageSize = 80;
				DeviceProtocol.debugEnabled = false;
			} else if (lastData.contains("")) {
				DeviceProtocol.pageSize = 250;
				DeviceProtocol.debugEnabled = false;
			} else {
				DeviceProtocol.pageSize = 250;
				DeviceProtocol.debugEnabled = true;
			}

			data = ByteUtils2.concat(temp, data);
			try {
				if (netComm.Connect(serverAddress, port, imei, simSerial,
						sessionKey, data, DeviceProtocol.debugEnabled) == false) {
					messageHandler.sendEmptyMessage(90000001);
				} else {
					Logger.d("SENTER.DEVICE_LOG", "服务器连接成功！"
							+ serverAddress + ":" + port);
					// busy is true during a retry, so a reconnection sends no 10000001.
					if (!busy) {
						// 首次连接成功
						messageHandler.sendEmptyMessage(10000001);
					}
				}
			} catch (Exception exception) {
				Logger.d("SENTER.DEVICE_LOG", "" + serverAddress
						+ ":" + port);
				messageHandler.sendEmptyMessage(90000001);
			}
		}
	}

	/**
	 * 发送选文件命令
	 * 
	 * @return
	 */
	private int sendSelectCommand() {
		// The reply is trimmed and discarded. The method returns 0 in every case; a missing reply
		// only closes the transport.
		byte hexdata[] = DeviceProtocol
				.buildRequestPacket(DeviceProtocol.selectFileCommand);
		byte data[] = transport.exchange(hexdata);
		if (data == null) {
			closeTransport();
		} else {
			data = DeviceProtocol.trimToLength(data);
		}

		return 0;
	}

	/**
	 * 关闭安全传输通道
	 */
	private void closeSecureChannel() {
		// Precondition: debugLogger is non-null, as it is after a successful connect in
		// handleCardData. It is cleared so the next read opens a new one.
		try {
			debugLogger.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		debugLogger = null;
	}

	/**
	 * 设置服务器端口
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 设置读卡器状态
	 * 
	 * @param readerStatus
	 */
	public void setReaderStatus(OTGCardReader.READER_STATUS readerStatus) {
		this.readerStatus = readerStatus;
	}

	/**
	 * 设置服务器地址
	 * 
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Called through the listener set in handleCardData, with the side socket's reply. On an OK
	 * status the payload after a 0x01 0x90 marker is forwarded as the photo: from offset 8 when
	 * the marker is at bytes 2 and 3, from offset 6 when it is at bytes 0 and 1, and null when
	 * neither matches. A reply that is not OK takes the same zero-filled, resultCode 5 path as
	 * saveAndDecodeImage. In both cases the socket is closed afterwards.
	 */
	@Override
	public void onReceive(byte[] data) {
		Logger.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils2.toHex(data));
		if (DeviceProtocol.isOkStatus(data)) {
			byte[] info = null;
			/**
			 * 判断info的取值范围
			 */
			if (data[2] == 0x01 && data[3] == (byte) 0x90) {
				info = Arrays.copyOfRange(data, 8, data.length);

			} else if (data[0] == 0x01 && data[1] == (byte) 0x90) {
				info = Arrays.copyOfRange(data, 6, data.length);
			}
			Logger.d("SENTER.DEVICE_LOG", "" + ByteUtils2.toHex(info));

			Message message = new Message();
			message.what = 40000004;
			message.obj = info;
			messageHandler.sendMessage(message);

			closeSecureChannel();
		} else {
			/**
			 * 返回出错
			 */
			resultCode = 5;
			byte[] result = new byte[1024];
			Arrays.fill(result, (byte) 0);

			Message message = new Message();
			message.what = 40000004;
			message.obj = result;
			if (messageHandler != null) {
				messageHandler.sendMessage(message);
			}

			closeSecureChannel();
		}
	}

	/**
	 * 读卡数据回调函数
	 */
	public void handleCardData(byte[] izz, int transType, byte dLen[]) {
		// Receives the card frame read by the native layer and first closes the network session.
		// In the unpacked frame, bytes 10-11 and 12-13 are the big-endian lengths of the text
		// block and the photo. The text starts at offset 14 and the photo follows it directly. A
		// frame shorter than 14 bytes, or any length that overruns the frame, posts 90000008 and
		// stops.
		netComm.Close();

		byte[] rawData = DeviceProtocol.extractPayload(izz);
		byte[] data = DeviceProtocol.unpackFrames(rawData);
		if (data == null || data.length < 14) {
			messageHandler.sendEmptyMessage(90000008);
			return;
		}
		// For example, bytes 0x01 0x00 and 0x04 0x00 give infoLen 256 and picLen 1024, so the text
		// occupies 14..269 and the photo 270..1293.
		int infoLen = (data[10] & 0xFF) * 256 + (data[11] & 0xFF);
		int picLen = (data[12] & 0xFF) * 256 + (data[13] & 0xFF);
		// Both blocks are checked before copying, so a bad length ends in 90000008 rather than an
		// exception.
		if (!inRange(data, 14, infoLen) || !inRange(data, 14 + infoLen, picLen)) {
			messageHandler.sendEmptyMessage(90000008);
			return;
		}
		byte[] wlt = new byte[infoLen];
		System.arraycopy(data, 14, wlt, 0, infoLen);
		// parseIdentityCard gets the whole frame; DN, SAMID and the raw text, as bytes and as
		// Base64, are filled in here.
		IdentityCard idCard = DeviceProtocol.parseIdentityCard(data);
		idCard.DN = ByteUtils2.toHexWithSpaces(dLen);
		idCard.SAMID = samId;
		idCard.originalBytes = wlt;
		idCard.originalString = android.util.Base64.encodeToString(wlt,
				android.util.Base64.NO_WRAP);

		byte[] picture = new byte[picLen];
		System.arraycopy(data, 14 + infoLen, picture, 0, picLen);

		// The photo sent to the side socket is a 4-byte length from intToBytes followed by the
		// photo bytes.
		byte pic2server[] = new byte[] {};
		pic2server = ByteUtils2.concat(pic2server, ByteUtils2.intToBytes(picLen));
		pic2server = ByteUtils2.concat(pic2server, picture);

		// An optional trailer starts one byte past the photo, at 15 + infoLen + picLen (1295 in
		// the example above). Five 0xAA bytes are followed by a fixed 32-byte check code. Five
		// 0xBB bytes are followed by three fields, each led by a 2-byte length: Uuid, TimeTag and
		// SignStr. With no bytes from that point on, all four fields become empty strings; an
		// unrecognised trailer leaves them as parseIdentityCard set them.
		if (data.length > 15 + infoLen + picLen) {
			if (inRange(data, 15 + infoLen + picLen, 5 + 32)
					&& data[15 + infoLen + picLen] == (byte) 0xAA
					&& data[15 + infoLen + picLen + 1] == (byte) 0xAA
					&& data[15 + infoLen + picLen + 2] == (byte) 0xAA
					&& data[15 + infoLen + picLen + 3] == (byte) 0xAA
					&& data[15 + infoLen + picLen + 4] == (byte) 0xAA) {
				byte[] checkCodeH = new byte[32];
				System.arraycopy(data, 15 + infoLen + picLen + 5, checkCodeH, 0, 32);
				Logger.d("SENTER.DEVICE_LOG", "checksum:" + ByteUtils2.toHex(checkCodeH));
				idCard.checkcode = new String(checkCodeH);
				Logger.d("SENTER.DEVICE_LOG", new String(checkCodeH));

			} else if (inRange(data, 15 + infoLen + picLen, 7)
					&& data[15 + infoLen + picLen] == (byte) 0xBB
					&& data[15 + infoLen + picLen + 1] == (byte) 0xBB
					&& data[15 + infoLen + picLen + 2] == (byte) 0xBB
					&& data[15 + infoLen + picLen + 3] == (byte) 0xBB
					&& data[15 + infoLen + picLen + 4] == (byte) 0xBB) {
				byte[] binfo = new byte[2];
				// sindex points at the first length field. After each field it advances by that
				// field's length plus 2 to reach the next length. For example, a Uuid length of 36
				// at 1300 puts its data at 1302..1337 and the TimeTag length at 1338.
				int sindex = 15 + infoLen + picLen + 5;

				binfo[0] = data[sindex];
				binfo[1] = data[sindex + 1];
				int len = ByteUtils2.bytesToShort(binfo);
				if (!inRange(data, sindex + 2, len)) {
					messageHandler.sendEmptyMessage(90000008);
					return;
				}

				byte[] buuid = new byte[len];
				System.arraycopy(data, 15 + infoLen + picLen + 7, buuid, 0, len);
				Logger.d("SENTER.DEVICE_LOG", "buuid:" + ByteUtils2.toHex(buuid));
				Logger.d("SENTER.DEVICE_LOG", new String(buuid));
				idCard.Uuid = new String(buuid);
				sindex += len;

				sindex += 2;
				if (!inRange(data, sindex, 2)) {
					messageHandler.sendEmptyMessage(90000008);
					return;
				}
				binfo[0] = data[sindex];
				binfo[1] = data[sindex + 1];
				len = ByteUtils2.bytesToShort(binfo);
				if (!inRange(data, sindex + 2, len)) {
					messageHandler.sendEmptyMessage(90000008);
					return;
				}
				byte[] btimetag = new byte[len];
				System.arraycopy(data, sindex + 2,
						btimetag, 0, len);
				Logger.d("SENTER.DEVICE_LOG", "btimetag:"
						+ ByteUtils2.toHex(btimetag));
				Logger.d("SENTER.DEVICE_LOG", new String(btimetag));

				idCard.TimeTag = new String(btimetag);
				sindex += len;

				sindex += 2;
				if (!inRange(data, sindex, 2)) {
					messageHandler.sendEmptyMessage(90000008);
					return;
				}
				binfo[0] = data[sindex];
				binfo[1] = data[sindex + 1];
				len = ByteUtils2.bytesToShort(binfo);
				if (!inRange(data, sindex + 2, len)) {
					messageHandler.sendEmptyMessage(90000008);
					return;
				}
				byte[] bsignstr = new byte[len];
				System.arraycopy(data, sindex + 2,
						bsignstr, 0, len);
				Logger.d("SENTER.DEVICE_LOG", "bsignstr:"
						+ ByteUtils2.toHex(bsignstr));
				Logger.d("SENTER.DEVICE_LOG", new String(bsignstr));
				idCard.SignStr = new String(bsignstr);
			}
		} else {
			idCard.checkcode = "";
			idCard.Uuid = "";
			idCard.TimeTag = "";
			idCard.SignStr = "";
		}

		idCard.picwlt = picture;

		// readMode is 1 after openUsbDevice. In that mode the photo goes to a second socket on
		// port + 2, whose reply comes back through onReceive; with readMode 0 the 30000003 handler
		// decodes the photo locally instead.
		if (DeviceProtocol.readMode != 0) {
			debugLogger = new DebugLogger();
			boolean status = false;
			try {
				status = debugLogger.connect(serverAddress, port + 2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If the side socket fails to connect, resultCode becomes 5 and the card text is still
			// posted. The method then returns before the final exchange and closeTransport.
			if (!status) {
				resultCode = 5;

				Message message = new Message();
				message.what = 30000003;
				message.obj = idCard;
				messageHandler.sendMessage(message);
				return;
			} else {
				debugLogger.setListener(this);
			}

			debugLogger.send(pic2server);

		}
		// 将结果回调给回调句柄
		Message message = new Message();
		message.what = 30000003;
		message.obj = idCard;
		messageHandler.sendMessage(message);

		// After the card is posted, the reader receives a packet that packChunk builds from the
		// raw payload with 3; its reply is ignored, and then the USB link is closed.
		transport.exchange(DeviceProtocol.packChunk(rawData, 3));

		closeTransport();

	}

	/**
	 * Tests whether len bytes starting at offset fit in buf without computing offset + len, which
	 * could overflow. For a 100-byte buffer, offset 14 with len 86 passes and len 87 fails; a
	 * negative offset or length always fails.
	 */
	private static boolean inRange(byte[] buf, int offset, int len) {
		return offset >= 0 && len >= 0 && offset <= buf.length - len;
	}

	/**
	 * 打开USB设备
	 * 
	 * @return
	 */
	synchronized public boolean openUsbDevice() {
		// Sets readMode to 1, so photos go through the side socket. Picks the first attached
		// device that matches either vendor/product pair. Without permission it requests it
		// through a broadcast PendingIntent and returns false, so the caller must call again once
		// permission is granted. With permission, the transport and messageHandler are handed to
		// netComm and the writeCommandD packet is sent.
		DeviceProtocol.readMode = 1;
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			return false;
		}
		HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
		if (usbDeviceList == null) {
			return false;
		}
		Iterator<UsbDevice> deviceIterator = usbDeviceList.values()
				.iterator();
		UsbDevice targetUsbDevice = null;
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			if ((usbDevice.getVendorId() == 0x096E && usbDevice
					.getProductId() == 0x0603)
					|| (usbDevice.getVendorId() == 0x10C4 && usbDevice
					.getProductId() == 0x8A1B)) {
				targetUsbDevice = usbDevice;
				break;
			}
		}
		if (targetUsbDevice == null) {
			return false;
		}
		if (!manager.hasPermission(targetUsbDevice)) {
			Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);

			manager.requestPermission(targetUsbDevice, mPermissionIntent);
			return false;
		}
		if (manager.hasPermission(targetUsbDevice)) {
			transport = new UsbCardMediator(manager,
					targetUsbDevice);
			Logger.d("SENTER.STAGE_LOG", "register 1");
			netComm.setotgnetcomm(this.transport, this, messageHandler);
			if (transport != null) {
				transport.exchange(DeviceProtocol.writeCommandD);
			}
			Logger.d("SENTER.STAGE_LOG", "register 3");
			return true;

		}

		return false;
	}

	/**
	 * 执行写卡脚本
	 *
	 * @param imsi
	 * @param executeScriptStr
	 *
	 * @return
	 */
	public boolean executeScript(String imsi, String executeScriptStr) {
		// Runs a hex script against the card, then writes an IMSI record. Every failure closes the
		// transport and returns false, and success closes it too. After every "+86" is removed,
		// the script's characters are swapped in pairs, so "1A2B" becomes "A1B2", and an odd final
		// character is dropped. The text is then split on '!', and the part before the first '!'
		// is skipped.
		String strTemp;
		String strDelStr = "";
		int nScpLength = 0;

		strTemp = "" + executeScriptStr.replace("+86", "") + "";

		// 两两交换字符
		nScpLength = strTemp.length() / 2;
		for (; nScpLength != 0; nScpLength--) {
			strDelStr = strDelStr + strTemp.substring(1, 2)
					+ strTemp.substring(0, 1);
			strTemp = strTemp.substring(2);
		}
		strDelStr = "" + strDelStr + "";

		String[] status;
		status = strDelStr.split("!");
		// Each command part holds the hex command, then ',', then other text, then ',,' and the
		// expected reply; a part lacking either separator fails. The reply bytes from index 2 are
		// formatted into text, and this text, with its spaces removed, is compared with the
		// expected reply.
		for (int i = 1; i < status.length; i++) {
			strTemp = status[i];
			// 期望的应答码
			String strReturn = "";
			// 发送APDU指令
			byte[] bsendzhiling;

			int nDouHao = strTemp.indexOf(",,");
			if (-1 == nDouHao) {
				Logger.error("", "");
				closeTransport();
				return false;
			}
			strReturn = strTemp.substring(nDouHao + 2).trim();
			strTemp = strTemp.substring(0, nDouHao);
			nDouHao = strTemp.indexOf(",");
			if (-1 == nDouHao) {
				Logger.error("", "写卡脚本格式解析脚本命令错误！");
				closeTransport();
				return false;
			} else {
				strTemp = strTemp.substring(0, nDouHao);
				// Hex pairs become bytes, so "00A4" gives 0x00 and 0xA4. An odd-length command
				// throws on its last pair, and non-hex text throws NumberFormatException.
				bsendzhiling = new byte[strTemp.length() / 2];
				int n = 0, num = 0;
				for (; n < strTemp.length(); num++) {
					bsendzhiling[num] = (byte) Integer.parseInt(
							strTemp.substring(n, n + 2), 16);
					n = n + 2;
				}
				Logger.d("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtils2.toHex(bsendzhiling));

				byte getdatas[] = DeviceProtocol
						.buildRequestPacket(bsendzhiling);
				byte[] data = transport.exchange(getdatas);
				if (data == null) {
					closeTransport();
					return false;
				} else {
					data = DeviceProtocol.trimToLength(data);
					Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));

					String str = "";
					for (int x = 2; x < data.length; x++) {
						str += String.format("", data[x]);

					}

					// Pauses 20 ms after each reply before checking it.
					SystemClock.sleep(20);
					Logger.d("SENTER.DEVICE_LOG", "str8:" + str);
					if ("".equals(strReturn)) {

						if (!"".equals(str.substring(0,2).toUpperCase())) {
							this.closeTransport();
							return false;
						}
					} else {
						String[] split = str.split(" ");
						str = "";
						for (int x = 0; x < split.length; x++) {
							str = str + split[x];
							str = str.trim();
						}
						if (!str.equals(strReturn)) {
							this.closeTransport();
							return false;
						}
					}
				}

			}
		}


		String strIMSI = "";
		// The IMSI is prefixed with "809" and its digits are swapped in pairs ("8091" becomes
		// "0819") before being sent as one command. The prefixed string must have even length, or
		// substring throws.
		strTemp = "809" + imsi;
		for (int i = 0; i < strTemp.length(); i = i + 2) {
			String val = strTemp.substring(i, i + 2);
			strIMSI += (val.substring(1, 2) + val.substring(0, 1));
		}
		strIMSI = "" + strIMSI + strIMSI;
		Logger.d("SENTER.DEVICE_LOG", "IMSI String:" + strIMSI);
		int n = 0, num = 0;
		byte[] bsendzhiling = new byte[strIMSI.length() / 2];
		for (; n < strIMSI.length(); num++) {
			bsendzhiling[num] = (byte) Integer.parseInt(
					strIMSI.substring(n, n + 2), 16);
			n = n + 2;
		}


		Logger.d("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtils2.toHex(bsendzhiling));
		byte getdatas[] = DeviceProtocol
				.buildRequestPacket(bsendzhiling);
		byte[] data = transport.exchange(getdatas);
		if (data == null) {
			closeTransport();
			return false;
		} else {
			data = DeviceProtocol.trimToLength(data);
			Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));
			String str = "";
			for (int x = 2; x < data.length; x++) {
				str += String.format("", data[x]);
			}

			SystemClock.sleep(20);
			Logger.d("SENTER.DEVICE_LOG", "str8:" + str);

			// Only a reply that formats to exactly "9000" counts as success.
			if (!str.equals("9000")) {
				this.closeTransport();
				return false;
			} else {
				closeTransport();
				return true;
			}

		}
	}

	/**
	 * 读取卡的信息
	 *
	 * @param imsi
	 *
	 * @return 0-读卡成功，1-读卡失败，-1 读取信息失败
	 */
	public int readCardStatus(byte[] imsi) {
		// Runs three command lists against the card, keeping only the last reply of each. The CCID
		// decoded from the first list is copied into imsi, which must be at least as long as the
		// CCID's bytes, or the copy throws and -1 is returned. A CCID that is empty or contains
		// "00000000" is rejected. The name and address replies, formatted from byte 2, must be 22
		// characters: eighteen F followed by 9000. A bad name reply returns 1 and a bad address
		// reply returns -1. Every exit closes the transport, and 0 means every check passed.
		try {

			byte[] nMsg = null;
			for (int i = 0; i < DeviceProtocol.readPhotoCommands.length; i++) {
				byte getdatas[] = DeviceProtocol
						.buildRequestPacket(DeviceProtocol.readPhotoCommands[i]);
				byte[] data = transport.exchange(getdatas);
				if (data == null) {
					closeTransport();
					return -1;
				} else {
					nMsg = DeviceProtocol.trimToLength(data);
				}
			}

			String strCCID = DeviceProtocol.decodeCcid(nMsg);
			int nPos = strCCID.indexOf("00000000");
			if ((nPos >= 0) || (strCCID.length() == 0)) {
				closeTransport();
				return -1;
			} else {

				byte[] buffer = new byte[strCCID.getBytes().length];
				byte[] bt = strCCID.getBytes();
				System.arraycopy(bt, 0, imsi, 0, bt.length);
				nMsg = null;

				for (int i = 0; i < DeviceProtocol.readNameCommands.length; i++) {
					byte getdatas[] = DeviceProtocol
							.buildRequestPacket(DeviceProtocol.readNameCommands[i]);
					byte[] data = transport.exchange(getdatas);
					if (data == null) {
						closeTransport();
						return -1;
					} else {
						nMsg = DeviceProtocol.trimToLength(data);
					}
				}
				String str = "";
				for (int x = 2; x < nMsg.length; x++) {
					str += String.format("", nMsg[x]);
				}
				if (str.length() != 22) {
					// On each name failure the select command is sent before the transport closes.
					this.sendSelectCommand();
					closeTransport();
					return 1;
				}
				String sw1sw8 = str.substring(0, 18);
				String sw2 = str.substring(18, 22);
				if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(sw1sw8)) {
					this.sendSelectCommand();
					closeTransport();
					return 1;
				}
				if (!"9000".equalsIgnoreCase(sw2)) {
					this.sendSelectCommand();
					closeTransport();
					return 1;
				}

				nMsg = null;

				for (int i = 0; i < DeviceProtocol.readAddressCommands.length; i++) {
					byte getdatas[] = DeviceProtocol
							.buildRequestPacket(DeviceProtocol.readAddressCommands[i]);
					byte[] data = transport.exchange(getdatas);
					if (data == null) {
						closeTransport();
						return -1;
					} else {
						nMsg = DeviceProtocol.trimToLength(data);
					}
				}
				// Sent whatever the address reply holds, before that reply is checked.
				sendSelectCommand();
				str = "";
				for (int x = 2; x < nMsg.length; x++) {
					str += String.format("", nMsg[x]);
				}
				if (str.length() != 22) {
					closeTransport();
					return -1;
				}
				 sw1sw8 = str.substring(0, 18);
				 sw2 = str.substring(18, 22);
				if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(sw1sw8)) {
					closeTransport();
					return -1;
				}
				if (!"9000".equalsIgnoreCase(sw2)) {
					closeTransport();
					return -1;
				}
				nMsg = null;

				closeTransport();
				return 0;
			}

		}  catch (Exception e) {
			// Any exception, including one from a null transport, ends in -1.
			closeTransport();

		}
		return -1;
	}

	/**
	 * 启动读取
	 * 
	 * @return
	 */
	public String startReading() {
		// Runs on the caller's thread, not the looper. It resets the read state, records the SIM
		// serial and device id, connects, then blocks in buildResultJson for up to about 50
		// seconds. retryCount starts at 0, so the first 90000001 or 10002 drops it to -1 and ends
		// the read without a reconnect.
		done = false;
		resultCode = -2;
		status = 0;
		stage = 1;
		retryCount = 0;
		busy = false;
		simSerial = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimSerialNumber();
		// A null or empty SIM serial is stored as empty; the device id is kept as returned.
		if (simSerial == null || simSerial.length() <= 0)
			simSerial = "";

		imei = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		startConnect();

		return buildResultJson();

	}

	/**
	 * 通讯状态出错时调用
	 * 
	 * @param flag
	 */
	public void onStatusError(int flag) {
		// Flag 2 is final: resultCode 1 ends the caller's wait at the next poll, retryCount -1
		// blocks retries, and 90000008 tears the session down. Any other flag goes through the
		// 10002 retry path.
		if (flag == 2) {
			resultCode = 1;
			retryCount = -1;
			messageHandler.sendEmptyMessage(90000008);
		} else {
			messageHandler.sendEmptyMessage(10002);
		}
	}

	/**
	 * 设置会话编号
	 * 
	 * @param sessionKey
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * 发送16进制指令
	 * 
	 * @return
	 */
	public String sendHexCommand(String command) {
		// Parses the command as hex pairs, as executeScript does, and wraps it with
		// buildRequestPacket. Returns the reply bytes from index 2 formatted as text, or null when
		// no reply came, in which case the transport is closed.
		String strTemp = "";
		byte[] bsendzhiling = new byte[command.length() / 2];
		for (int n = 0, num = 0; n < command.length(); num++) {
			bsendzhiling[num] = (byte) Integer.parseInt(
					command.substring(n, n + 2), 16);
			n = n + 2;
		}
		byte[] getdatas = DeviceProtocol
				.buildRequestPacket(bsendzhiling);

		byte[] data = transport.exchange(getdatas);
		if (data == null) {
			closeTransport();
			return null;
		} else {
			data = DeviceProtocol.trimToLength(data);
			Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));
			strTemp = "";
			for (int x = 2; x < data.length; x++) {
				strTemp += String.format("", data[x]);
			}
			return strTemp;
		}
	}

	/**
	 * Same setup as startReading, but it leaves done and resultCode unchanged and does not wait;
	 * the outcome arrives only as handler messages.
	 */
	public void reset() {
		status = 0;
		stage = 1;
		retryCount = 0;
		busy = false;
		simSerial = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimSerialNumber();
		if (simSerial == null || simSerial.length() <= 0)
			simSerial = "";

		imei = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		startConnect();
	}

	public int getPort() {
		return port;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Returns the part of lastData after its first underscore, so "ABC_123" gives "123"; without
	 * an underscore it returns the whole string. lastData must not be null, which it is when the
	 * reader gave no serial.
	 */
	public String getLastFieldValue() {
		String strResult = "";
		if (lastData.length() > 0) {
			int pos;
			pos = lastData.indexOf("_") + 1;
			if (pos < 0)
				pos = lastData.indexOf(" ") + 1;
			if (pos >= 0) {
				strResult = lastData.substring(pos, lastData.length());
			}
		}
		return strResult;
	}

	/**
	 * 构建读卡结果的JSON对象
	 * 
	 * @return
	 */
	public String buildResultJson() {

		// Polls every 250 ms. Codes 1, 2, -1 and 5 return at once through the result format. After
		// 201 polls, about 50 seconds, it posts 10002 and passes 3 to that format. When done is
		// set with code 0, it copies cardInfo into JSON, writing byte arrays as arrays of numbers.
		// It then sends callbackHandler 30000003, or 90000009 if the text is shorter than 2
		// characters. A JSONException returns "4".
		int nSleepCount = 0;
		while (!done) {
			SystemClock.sleep(250);

			Logger.d("SENTER.STAGE_LOG", resultCode + "");

			if (resultCode == 1 || resultCode == 2 || resultCode == -1
					|| resultCode == 5) {
				return String.format("", resultCode);
			}

			nSleepCount++;
			if (nSleepCount > 200) {
				messageHandler.sendEmptyMessage(10002);
				return String.format("", 3);
			}
		}
		Logger.d("SENTER.STAGE_LOG", resultCode + "");
		// A read that finishes with a nonzero code also posts 10002 before returning.
		if (resultCode != 0) {
			messageHandler.sendEmptyMessage(10002);
			return String.format("", resultCode);
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("address", cardInfo.address);

				JSONArray jsonArray = new JSONArray();
				if (cardInfo.avatar != null) {
					for (byte ch : cardInfo.avatar) {
						jsonArray.put(ch);
					}
				}
				json.put("avatar", jsonArray);
				json.put("birth", cardInfo.birth.trim());
				json.put("cardNo", cardInfo.cardNo.trim());
				json.put("", cardInfo.dn.trim());
				json.put("ethnicity", cardInfo.ethnicity.trim());
				json.put("name", cardInfo.name.trim());
				json.put("period", cardInfo.period.trim());
				json.put("SAMID", cardInfo.SAMID);
				json.put("", cardInfo.sex.trim());
				json.put("authority", cardInfo.authority.trim());
				json.put("pictureBase64", cardInfo.pictureBase64);
				// version and type are trimmed only when enname is set, and they must then be
				// non-null as well.
				if (cardInfo.enname != null) {
					json.put("enname", cardInfo.enname.trim());
					json.put("version", cardInfo.version.trim());
					json.put("type", cardInfo.type.trim());
				}

				else {
					json.put("enname", cardInfo.enname);
					json.put("version", cardInfo.version);
					json.put("type", cardInfo.type);
				}

				JSONArray origJsonArray = new JSONArray();
				if (cardInfo.originalBytes != null) {
					for (byte ch : cardInfo.originalBytes) {
						origJsonArray.put(ch);
					}
				}
				json.put("originalBytes", origJsonArray);
				json.put("originalString", cardInfo.originalString);
				json.put("checkcode", cardInfo.checkcode);
				json.put("Uuid", cardInfo.Uuid);
				json.put("TimeTag", cardInfo.TimeTag);
				json.put("SignStr", cardInfo.SignStr);

				JSONArray jsonArray_pic = new JSONArray();
				if (cardInfo.picwlt != null) {
					for (byte ch : cardInfo.picwlt) {
						jsonArray_pic.put(ch);
					}
				}
				json.put("", jsonArray_pic);

				jsonResult = json.toString();

				if (jsonResult == null || jsonResult.length() < 2) {
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(90000009);
					}
				} else {
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(30000003);
					}
				}
				return jsonResult;

			} catch (JSONException e) {
				Logger.d("test", e.toString());
			}
			Logger.d("SENTER.STAGE_LOG", jsonResult);

			return "4";
		}
	}

	/**
	 * 选择卡
	 * 
	 * @return
	 */
	public boolean selectCard() {
		// Sends an empty buffer straight to the reader, without buildRequestPacket; true means a
		// reply came back.
		byte[] buffer = new byte[] {};
		byte[] data = transport.exchange(buffer);
		if (data == null) {
			closeTransport();
			return false;
		} else {
			data = DeviceProtocol.trimToLength(data);
			Logger.d("SENTER.DEVICE_LOG", "get:" + ByteUtils2.toHex(data));

			return true;
		}
	}

	/**
	 * 获取应用文件目录路径
	 * 
	 * @return
	 */
	public String getFilesDirPath() {
		return context.getApplicationContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * 释放本地用于网络通讯的资源
	 */
	public void releaseNetComm() {
		// Must be the last netComm call, since connectServer, handleCardData and the error
		// handlers dereference it.
		netComm.ReleaseJNIEnv();
		netComm = null;
	}

	/**
	 * Runs on the new thread before its loop starts, so messageHandler exists before the
	 * constructor's latch is released. Every case below runs on this thread.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();

		messageHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 30000003:

					// Copies the parsed card into cardInfo and reformats the dates: the birth date
					// into Chinese year-month-day text, and the start and end dates into
					// yyyy.MM.dd joined by '-'. A failed parse leaves birth empty and keeps the
					// raw text for any date not yet converted.
					IdentityCard data = new IdentityCard();
					data = (IdentityCard) msg.obj;
					cardInfo.cardNo = data.number;
					cardInfo.name = data.name;
					cardInfo.sex = data.sex;
					cardInfo.ethnicity = data.ehtnic;
					cardInfo.address = data.address;
					cardInfo.authority = data.signedBy;
					cardInfo.originalBytes = data.originalBytes;
					cardInfo.originalString = data.originalString;

					cardInfo.checkcode = data.checkcode;
					cardInfo.picwlt = data.picwlt;
					cardInfo.Uuid = data.Uuid;
					cardInfo.TimeTag = data.TimeTag;
					cardInfo.SignStr = data.SignStr;
					cardInfo.enname = data.enname;
					cardInfo.version = data.version;
					cardInfo.type = data.type;

					String startDate = data.startDate;
					String endDate = data.endDate;
					String birth = "";
					final SimpleDateFormat startAndEndFormat = new SimpleDateFormat(
							"yyyy.MM.dd", Locale.getDefault());
					final SimpleDateFormat readDateFormat = new SimpleDateFormat(
							"", Locale.getDefault());

					final SimpleDateFormat birthFormat = new SimpleDateFormat(
							"yyyy 年 MM 月 dd 日", Locale.CHINESE);
					try {

						birth = birthFormat.format(readDateFormat
								.parse(data.birthday));

					} catch (ParseException e) {
						e.printStackTrace();
					}

					cardInfo.birth = birth;

					try {
						startDate = startAndEndFormat.format(readDateFormat
								.parse(data.startDate));
						if (data.endDate.contains("")) {
							endDate = data.endDate;
						} else {
							endDate = startAndEndFormat.format(readDateFormat
									.parse(data.endDate));
						}

					} catch (Exception e) {
						Logger.d("test", e.toString());

					}
					cardInfo.period = startDate + "-" + endDate;

					cardInfo.dn = data.DN;
					cardInfo.SAMID = data.SAMID;
					// With readMode 0 the photo is decoded here; otherwise it comes from the side
					// socket through onReceive.
					if (DeviceProtocol.readMode == 0) {
						Logger.d("test", "getImageInfo");
						saveAndDecodeImage(data.picwlt);
					}

					Message message = new Message();
					message.what = msg.what;

					message.obj = msg.obj;

					if (callbackHandler != null) {
						callbackHandler.sendMessage(message);
					}

					// Clears busy after forwarding the same card object to the caller.
					busy = false;
					System.gc();
					break;

				case 40000004:
					// The photo message ends the read: done releases buildResultJson, and
					// resultCode becomes 0 unless an earlier failure set it to 5.
					done = true;
					if (resultCode != 5) {
						resultCode = 0;
					}
					byte[] avatar = (byte[]) msg.obj;
					cardInfo.avatar = avatar;
					cardInfo.pictureBase64 = Base64.encodeToString(avatar,
							Base64.DEFAULT);

					Message message4 = new Message();
					message4.what = 40000004;

					message4.obj = msg.obj;

					if (callbackHandler != null) {
						callbackHandler.sendMessage(message4);
					}

					break;

				case 20000002:
					
					Message message20 = new Message();
					message20.what = msg.what;
					// The Integer payload is unboxed and boxed again into the forwarded message.
					message20.obj = ((Integer) msg.obj).intValue();

					if (callbackHandler != null) {
						callbackHandler.sendMessage(message20);
					}
					
					break;
				case 90000001:

					Logger.d("SENTER.STAGE_LOG", retryCount + "");

					// Connection failure: a reconnect is tried only while the decremented
					// retryCount is still at least 0, with busy set so that success is not
					// reported again. Otherwise resultCode -1 ends the wait, the caller gets
					// 90000001, and both links close.
					retryCount--;
					stage = 1;
					SystemClock.sleep(100);
					if (retryCount >= 0) {
						Logger.d("SENTER.STAGE_LOG", "1111111111111");
						Logger.d("SENTER.STAGE_LOG", "2222222222222222");
						busy = true;
						startConnect();
					} else {
						done = false;
						resultCode = -1;
						if (callbackHandler != null) {
							callbackHandler
									.sendEmptyMessage(90000001);
						}

						closeTransport();
						netComm.Close();
						busy = false;
					}

					break;

				case 10000001:

					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(10000001);
					}
					setReaderStatus(OTGCardReader.READER_STATUS.READ_START);
					break;

				case 10002:

					// Reconnect path: waits 1 s, decrements retryCount and resends writeCommandD;
					// with no transport, retries are disabled. When it gives up, resultCode 2 ends
					// the wait and the caller gets 90000009.
					SystemClock.sleep(1000);
					stage = 1;
					Logger.d("SENTER.STAGE_LOG", retryCount + "");
					retryCount--;
					if (transport != null) {
						Logger.d("SENTER.STAGE_LOG", "");
						transport.exchange(DeviceProtocol.writeCommandD);
					} else {
						retryCount = -1;
					}

					SystemClock.sleep(100);
					if (retryCount >= 0) {

						Logger.d("SENTER.STAGE_LOG", "3333333333333333");
						Logger.d("SENTER.STAGE_LOG", "4444444444444444444");
						busy = true;

						startConnect();
					} else {
						done = false;
						resultCode = 2;

						if (callbackHandler != null) {
							callbackHandler
									.sendEmptyMessage(90000009);
						}

						closeTransport();
						netComm.Close();
						busy = false;
					}
					break;

				case 90000008:

					// Read failure: closes the network session, resends writeCommandD when the
					// reader is open, tells the caller 90000009 and closes USB. resultCode is not
					// changed here, so buildResultJson keeps waiting until it times out unless
					// onStatusError has already set 1.
					SystemClock.sleep(1000);
					netComm.Close();
					stage = 1;
					if (transport != null) {
						Logger.d("SENTER.STAGE_LOG", "");
						transport.exchange(DeviceProtocol.writeCommandD);
					} else {
						retryCount = -1;
					}
					done = false;
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(90000009);
					}
					closeTransport();
					busy = false;
					break;

				default:
					break;
				}
			}
		};
	}
}
