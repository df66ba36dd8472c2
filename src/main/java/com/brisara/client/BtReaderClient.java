/*
 * Talks to a reader device over Bluetooth from the calling thread. Most commands build a frame
 * with BtReaderProto or BtUnicomProto, write it through bt, then sleep in a loop until a reply
 * field changes or a tick limit passes. The static helpers, such as formatIdcardInfo,
 * getReaderVersion and setRandomResult, fill the fields these loops watch; null or 0xff in a field
 * means "no reply yet". start or connectBt must run before any command, because only they create
 * bt and the BtReaderTimer thread. Connection state and the client callback are static, so every
 * instance shares them.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brisara.bluetooth.BT;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BtReaderClient
{
	/**
	 * Static, so it is shared by every instance. onBtStateChange is the only method here that
	 * changes it, and each command checks it before touching bt.
	 */
	public static boolean is_bt_connect = false;

	/**
	 * iskaerNativeMethod can only resolve once its library is loaded, so both libraries load in
	 * the class initializer before any instance exists.
	 */
	static
	{
		System.loadLibrary("wlt2bmp");
		System.loadLibrary("iskaer");
		isUnicomRead = false;
	}

	boolean debugEnabled = true;
	private Context context = null;
	/**
	 * Static like is_bt_connect, so setCallBack replaces it for all instances and stop clears it.
	 * That is why every notify site checks it for null first.
	 */
	public static IClientCallBack clientCallback = null ;
	boolean started = false;

	private BluetoothAdapter bluetoothAdapter;
	private String btName;

	BT bt = null;
	int rssi = 0;
	String btMac = null;

	String hardVer = "";
	String softVer = "";
	int majorId = 0;
	int minorId = 0;	
	/**
	 * authenticate treats this String turning non-null as the device's reply.
	 */
	String response = null;
	public String Resultkaika = null;
	/**
	 * Each reply buffer is set to null before its command is written, and the matching wait loop
	 * treats non-null as the reply, with the status byte at index 6.
	 */
	byte[] imsiResponse = null;
	byte[] imsiWriteResponse = null;
	byte[] smscResponse = null;
	/**
	 * One counter serves every wait loop. Each command zeroes it before writing, and
	 * setTimeoutCounter lets reply-side code reset it.
	 */
	int timeoutCounter = 0;
	int timerTick = 0;
	/**
	 * Each command stores 0xff here as the "pending" value before writing. A reply value of 0
	 * means success.
	 */
	int desKeyResult, majorIdResult, majorMinorResult, randomResult,
			connectResult ;
	byte[] randomData;
	IdCardItem idCardItem;
	/**
	 * Set true only while readIDCard is waiting for a card.
	 */
	public static boolean isUnicomRead;
	IdCardItemTelecom idCardItemTelecom = null;
	int readerState = 0;

	private BtReaderTimer connectThread;
	
	/**
	 * Bound to the main looper whatever thread builds the client. It is handed to bt in start and
	 * connectBt.
	 */
	Handler handler = new BtReaderHandler(this, Looper.getMainLooper());

	private BT.IBtCallback btCallback = new BtReaderCallback(this);

	/**
	 * Receives the reply string from authenticate; connectBt keeps the link only when the result
	 * is 1.
	 */
	private native int iskaerNativeMethod(String paramString);

	/**
	 * getDefaultAdapter returns null on a device without Bluetooth, and connectBt checks for that
	 * before using the adapter.
	 */
	public BtReaderClient(Context ctx)
	{
		Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		context = ctx;
		btMac = null;
		btName = null;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Sends command 91 with a one-byte random challenge and waits up to 31 ticks of 200 ms (about
	 * 6.2 s) for response. It returns the native method's verdict on that reply, or 0 on timeout.
	 */
	private int authenticate()
	{
		int ret = 0;
		byte src[] = new byte[1];
		// Math.random()*127 stays below 127, so the byte is 0..126 and never negative.
		src[0] = (byte) (Math.random() * 127);

		byte dst[] = BtReaderProto.FormatDownLinkData(
				(byte) 91, src);
		// Cleared before the write so a stale reply cannot end the wait at once.
		response = null;
		timeoutCounter = 0;
		bt.write(dst);

		try
		{
			while (true)
			{
				Thread.currentThread();
				Thread.sleep(200);
				if (response != null)
				{
					break;
				}
				timeoutCounter++;
				// The loop breaks after the 31st tick: 31 × 200 ms ≈ 6.2 s.
				if (timeoutCounter > 30)
				{
					return ret;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		timeoutCounter = 0;
		ret = iskaerNativeMethod(response);
		return ret;
	}

	// Logging is compiled out; only the debug flag is read.
	static void debugLog(BtReaderClient client, String msg)
	{
		boolean enabled = client.debugEnabled;
	}

	/**
	 * Fires onBtState only on a real change, so repeated reports of the same state give one
	 * callback.
	 */
	static void onBtStateChange(BtReaderClient client, boolean isConnect)
	{
		if (is_bt_connect != isConnect)
		{
			if (clientCallback != null)
				clientCallback.onBtState(isConnect);
			// The new state is stored after the callback runs, so getBtState called inside
			// onBtState still returns the old value.
			is_bt_connect = isConnect;
			debugLog(client, "onBtStateChange is_connect=" + isConnect);
		}
	}

	/**
	 * Reads a big-endian length from bytes 4 and 5; for example 0x05 0x00 gives 1280, the smallest
	 * length accepted. Telecom results are stored only in idCardItemTelecom for readIDCardS. Other
	 * results are stored and also pushed to the client callback. An item replaces the stored one
	 * only when is_valid is set.
	 */
	static void formatIdcardInfo(BtReaderClient client, byte[] data, boolean isTelecom)
	{
		int len = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
		if (len >= 1280)
		{
			debugLog(client, "BT formatIdcardInfo len = " + len);
			if (isTelecom)
			{
				IdCardItemTelecom telecom = new IdCardItemTelecom(data);
				if (telecom.is_valid)
					client.idCardItemTelecom = telecom;
			}
			else
			{
				IdCardItem item = new IdCardItem(data);
				if (item.is_valid)
				{
					client.idCardItem = item;
					if (clientCallback != null)
						clientCallback.onIddataHandle(item);
				}
			}
		}
	}

	// Payload length is stored little-endian at offsets 9 and 10 in this frame format.
	static void formatUnicomIdcardInfo(BtReaderClient client, byte[] data, boolean isTelecom)
	{
		// The threshold is 1296. For example, data[9]=0x10 and data[10]=0x05 give 0x0510 = 1296,
		// which is accepted.
		if (((data[10] & 0xff) << 8) + (data[9] & 0xff) >= 1296)
		{
			IdCardItem item = new IdCardItem(data);
			if (item.is_valid)
			{
				client.idCardItem = item;
				if (clientCallback != null)
					clientCallback.onIddataHandle(item);
			}
		}
	}

	/**
	 * Worked example: data[6]=2 covers bytes 7..8, and data[9]=3 puts bytes 10..12 into softVer.
	 * data[13]=2 puts bytes 14..15 into hardVer, and rssi comes from data[16], so the frame must
	 * be at least 17 bytes long. A zero-length field leaves the previous softVer or hardVer
	 * unchanged.
	 */
	static void getReaderVersion(BtReaderClient client, byte[] data)
	{
		// Three length-prefixed fields follow offset 6, then the rssi byte.
		if (data == null || data.length < 7)
			return;
		int leadingLen = data[6] & 0xff;
		// Each length check guarantees the next length byte exists: here, index leadingLen + 7.
		if (data.length < leadingLen + 8)
			return;
		if (leadingLen != 0)
		{
			byte[] leadingField = new byte[leadingLen];
			for (int i = 0; i < leadingLen; i++)
				leadingField[i] = data[i + 7];
		}
		int softLen = data[leadingLen + 7] & 0xff;
		if (data.length < leadingLen + softLen + 9)
			return;
		if (softLen != 0)
		{
			byte[] softField = new byte[softLen];
			for (int i = 0; i < softLen; i++)
				softField[i] = data[leadingLen + 8 + i];
			client.softVer = BtReaderProto.bytesToASCString(softField);
		}
		int hardLen = data[softLen + leadingLen + 8] & 0xff;
		if (data.length < leadingLen + softLen + hardLen + 10)
			return;
		if (hardLen != 0)
		{
			byte[] hardField = new byte[hardLen];
			for (int i = 0; i < hardLen; i++)
				hardField[i] = data[leadingLen + softLen + 9 + i];
			client.hardVer = BtReaderProto.bytesToASCString(hardField);
		}
		client.rssi = data[leadingLen + softLen + 9 + hardLen] & 0xff;
		debugLog(client, "getReaderVersion mSoftVer=" + client.softVer
				+ "  mHardVer=" + client.hardVer + "  rssi=" + client.rssi);
	}

	/**
	 * These setters let reply code outside this class end the matching wait loop.
	 */
	static void setMajorMinorResult(BtReaderClient client, int result)
	{
		client.majorMinorResult = result;
	}

	static void setRandomResult(BtReaderClient client, int result)
	{
		client.randomResult = result;
	}

	static void setTimeoutCounter(BtReaderClient client, int value)
	{
		client.timeoutCounter = value;
	}

	/**
	 * Returns -2 when not connected, 0 when no reply arrives within about 10.2 s (51 ticks), 1 on
	 * status 1, and the status byte otherwise. The reply holds the slot at [7], the first IMSI as
	 * BCD at [8..16] and, when ver is 1, a second IMSI at [17..25]. Both imsi and imsi1 must hold
	 * at least 18 bytes.
	 */
	public int ReadIMSI(byte ver, byte[] deviceSlot, byte[] imsi,
			byte[] imsiLen, byte[] imsi1, byte[] imsi1Len)
	{
		if (is_bt_connect == false)
			return -2;

		int realImsi1Len = 0;
		// The IMSI has 15 digits, but each decoded 9-byte block yields 18 ASCII bytes, so
		// realImsiLen + 3 bytes are copied.
		int realImsiLen = 15;

		byte sendBuf[] = new byte[1];
		sendBuf[0] = ver;
		imsiResponse = null;
		timeoutCounter = 0;
		byte dst[] = BtReaderProto.FormatDownLinkData(
				(byte) 97, sendBuf);
		bt.write(dst);
		Log.i("resultReadIMSI","resultReadIMSI 发送信息:" + BtReaderProto.bytesToHexString(dst));
		try
		{
			while (true)
			{
				Thread.currentThread();
				Thread.sleep(200);
				if (imsiResponse != null)
				{
					break;
				}
				timeoutCounter++;
				if (timeoutCounter > 50)
				{
					break;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (imsiResponse != null)
		{
			timeoutCounter = 0;
			byte imsiTmp[] = new byte[9];
			if (imsiResponse != null && imsiResponse[6] == 1)
			{
				System.arraycopy(imsiResponse, 8, imsiTmp, 0, 9);
				// The whole 9-byte block is decoded, including its leading nibbles. For example,
				// byte 0x49 becomes '9','4'.
				byte imsiTmp1[] = bcdToAscii(imsiTmp);
				deviceSlot[0] = imsiResponse[7];
				imsiLen[0] = (byte) realImsiLen;
				System.arraycopy(imsiTmp1, 0, imsi, 0, realImsiLen + 3);

				if (ver == 1)
				{
					System.arraycopy(imsiResponse, 17, imsiTmp, 0, 9);
					byte imsiTmp2[] = bcdToAscii(imsiTmp);
					realImsi1Len = realImsiLen;
					imsi1Len[0] = (byte) realImsi1Len;
					System.arraycopy(imsiTmp2, 0, imsi1, 0, realImsi1Len + 3);
				}

				return 1;
			}
			else
				return (int) imsiResponse[6];
		}
		else
			return 0;
	}

	// Packs ASCII IMSI digits behind the 0x08 0x09 header into 9 swapped-nibble BCD bytes.
	private byte[] toBcd(byte[] imsi)
	{
		// Subtracts '0' from each byte, so '4' (0x34) becomes 4. imsi needs at least 15 bytes or
		// the copy below throws.
		byte imsi_ascii[] = new byte[imsi.length];
		for (int i = 0; i < imsi.length; i++)
			imsi_ascii[i] = (byte) (imsi[i] - 0x30);

		byte imsi1[] = new byte[18];
		imsi1[0] = 8;
		imsi1[1] = 0;
		imsi1[2] = 9;
		System.arraycopy(imsi_ascii, 0, imsi1, 3, 15);

		byte imsi2[] = new byte[9];
		for (int i = 0; i < imsi2.length; i++)
			imsi2[i] = (byte) (imsi1[i * 2] + (imsi1[i * 2 + 1] << 4));
		return imsi2;
	}

	// Packs ASCII digit pairs into 6 BCD bytes; the last byte is padded with 0xF.
	private static byte[] packBcd(byte[] digits)
	{
		byte bcd[] = new byte[6];
		for (int i = 0; i < bcd.length; i++)
		{
			// Bytes 0–4 take digit 2i as the high nibble and digit 2i+1 as the low one, so '2','1'
			// gives 0x21. Byte 5 keeps only digit 11 under an F high nibble, and digit 10 is
			// dropped. digits needs at least 12 bytes.
			if (i != 5)
				bcd[i] = (byte) (((digits[i * 2] - 0x30) << 4) + digits[i * 2 + 1] - 0x30);
			else
				bcd[i] = (byte) (digits[i * 2 + 1] + 0xf0 - 0x30);
		}
		return bcd;
	}

	// Unpacks swapped-nibble BCD bytes into ASCII digits; 0xFF becomes "FF".
	private static byte[] bcdToAscii(byte[] bcd)
	{
		// The output is fixed at 18 bytes, enough for 9 input bytes. The low nibble comes out
		// first, so 0x49 gives '9','4'.
		byte ascii[] = new byte[18];
		for (int i = 0; i < bcd.length; i++)
		{
			if (bcd[i] == -1)
			{
				ascii[i * 2] = 'F';
				ascii[i * 2 + 1] = 'F';
			}
			else
			{
				// Adding 256 then taking % 256 maps a negative byte such as 0x98 (-104) back to
				// 152, giving high nibble 9 and low nibble 8.
				ascii[i * 2 + 1] = (byte) ((bcd[i] + 256) % 256 / 16 + 0x30);
				ascii[i * 2] = (byte) ((bcd[i] + 256) % 256 % 16 + 0x30);
			}
		}
		return ascii;
	}

	/**
	 * Sends one IMSI, or two when imsi1 is given, as 9-byte BCD blocks (an 18-byte payload for
	 * two) with command 98. Returns -2, 0 on no reply within about 6.2 s, 1 on status 1, or the
	 * status byte otherwise.
	 */
	public int WriteIMSI(byte[] imsi, byte[] imsi1)
	{
		if (is_bt_connect == false)
			return -2;

		byte sendBuf[] = toBcd(imsi);

		if (imsi1 != null)
		{
			byte sendBuf1[] = toBcd(imsi1);
			byte finalSendBuf[] = new byte[sendBuf.length + sendBuf1.length];
			System.arraycopy(sendBuf, 0, finalSendBuf, 0, sendBuf.length);
			System.arraycopy(sendBuf1, 0, finalSendBuf, sendBuf.length, sendBuf1.length);
			sendBuf = finalSendBuf;
		}
		else
		{
			byte[] finalSendBuf = new byte[sendBuf.length];
			System.arraycopy(sendBuf, 0, finalSendBuf, 0, sendBuf.length);
			sendBuf = finalSendBuf;
		}
		imsiWriteResponse = null;
		timeoutCounter = 0;
		byte dst[] = BtReaderProto.FormatDownLinkData((byte) 98, sendBuf);
		bt.write(dst);
		Log.i("resultWriteIMSI","resultWriteIMSI 发送信息:" + BtReaderProto.bytesToHexString(dst));

		try
		{
			while (true)
			{
				Thread.currentThread();
				Thread.sleep(200);
				if (imsiWriteResponse != null)
				{
					break;
				}
				timeoutCounter++;
				if (timeoutCounter > 30)
				{
					break;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (imsiWriteResponse == null)
			return 0;
		else
		{
			timeoutCounter = 0;
			if (imsiWriteResponse != null && imsiWriteResponse[6] == 1)
				return 1;
			else
				return (int) imsiWriteResponse[6];
		}
	}

	/**
	 * Appends 'f', swaps each digit pair, packs six BCD bytes and writes them at offsets 4–9 of
	 * the template. For example, "12345678901" becomes "2143658709f1", then 0x21 0x43 0x65 0x87
	 * 0x09 0xF1. Return values follow WriteIMSI, with a wait of about 8.2 s.
	 */
	public int WriteSMSC(String smscStr, byte smscFlag)
	{
		if (is_bt_connect == false)
			return -2;

		smscStr = smscStr + "f";
		try
		{
			byte[] temp = smscStr.getBytes("UTF-8");
			byte[] finalTemp = new byte[temp.length];
			// The swap reads temp[i + 1], so smscStr must have odd length for the padded string to
			// be even.
			for (int i = 0; i < temp.length; i += 2)
			{
				finalTemp[i] = temp[i + 1];
				finalTemp[i + 1] = temp[i];
			}

			byte[] smsc = packBcd(finalTemp);
			// Per call, only index 0 (smscFlag) and indexes 4–9 change; the other bytes are sent
			// exactly as given.
			byte[] sendbuff = { smscFlag, 0x08, (byte) 0x91, (byte) 0x68, 0x10,
					0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xf8, (byte) 0xff,
					(byte) 0xff, (byte) 0xff };
			System.arraycopy(smsc, 0, sendbuff, 4, 6);
			smscResponse = null;
			timeoutCounter = 0;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 99, sendbuff);
			bt.write(dst);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		try
		{
			while (true)
			{
				Thread.currentThread();
				Thread.sleep(200);
				if (smscResponse != null)
				{
					break;
				}
				timeoutCounter++;
				if (timeoutCounter > 40)
				{
					break;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (smscResponse == null)
			return 0;
		else
		{
			timeoutCounter = 0;
			if (smscResponse != null && smscResponse[6] == 1)
				return 1;
			else
				return (int) smscResponse[6];
		}
	}

	/**
	 * Sends the payload 0x02, value1, value2 with command 101 and returns without waiting for a
	 * reply.
	 */
	public void changeBtTime(byte value1, byte value2)
	{
		if (is_bt_connect == false)
		{
			Toast.makeText(context, "蓝牙未连接", Toast.LENGTH_LONG).show();
			return;
		}
		byte timeSlot[] = new byte[3];
		timeSlot[0] = 0x02;
		timeSlot[1] = value1;
		timeSlot[2] = value2;
		byte[] dst = BtReaderProto.FormatDownLinkData(
				(byte) 101,
				timeSlot);

		response = null;
		bt.write(dst);

		System.out.println("" + BtReaderProto.bytesToHexString(dst));
	}

	/**
	 * Handshakes in the BtUnicomProto frame format with command 1 and payload 'S'. It waits 16
	 * ticks of 100 ms (about 1.6 s) and is true only when connectResult comes back as 0.
	 */
	public boolean ckeckConnectState()
	{
		if (is_bt_connect == false)
			return false;

		connectResult = 0xff;
		timeoutCounter = 0;
		byte[] buff = new byte[1];
		buff[0] = 'S';
		byte[] dst = BtUnicomProto.FormatDownLinkData(
				(byte) 1, buff);
		bt.write(dst);
		try
		{
			while (true)
			{
				Thread.currentThread();
				Thread.sleep(100);
				if (connectResult != 0xff)
				{
					break;
				}
				timeoutCounter++;
				if (timeoutCounter > 15)
				{
					break;
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		if (connectResult == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}

	/**
	 * Returns true at once when already connected. Otherwise it attaches bt, creating it and the
	 * timer thread on first use just as start does. It returns false if the MAC is null or the
	 * adapter is missing or disabled. Otherwise it connects, polls is_bt_connect for up to 41 ×
	 * 200 ms ≈ 8.2 s, and then requires authenticate() to return 1, disconnecting on any other
	 * result.
	 */
	public boolean connectBt(String btMac)
	{
		int waitTime = 0;
		boolean ret = true;
		if (is_bt_connect == false)
		{
			if (started == true)
			{
				bt.setContext(context);
				bt.setHandler(handler);
				bt.setCallBack(btCallback);
			}
			else
			{
				this.btMac = btMac;
				Intent intent = new Intent("com.brisara.client.GET_MAC");
				context.sendBroadcast(intent);

				if (null == bt)
				{
					bt = BT.getInstance();
					bt.setContext(context);
					bt.setHandler(handler);
					bt.setCallBack(btCallback);
				}

				started = true;
				connectThread = new BtReaderTimer(this);
				connectThread.start();
			}
			this.btMac = btMac;

			if (null == this.btMac || null == bluetoothAdapter||(ret =bluetoothAdapter.isEnabled())==false)
			{
				ret = false;
			} else
			{
				// is_bt_connect was false at the outer check, so a connect is attempted. If
				// getRemoteDevice rejects a malformed MAC with IllegalArgumentException, the error
				// is only printed and the wait below still runs.
				if (null != this.btMac && (ret =is_bt_connect)==false)
				{
					try
					{
						BluetoothDevice device = bluetoothAdapter
								.getRemoteDevice(this.btMac);;
						bt.connect(device);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				try
				{
					do
					{
						Thread.currentThread();
						Thread.sleep(200);
					} while (is_bt_connect == false && ++waitTime <= 40);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// If the link never came up, is_bt_connect is false and the else branch returns
				// false without authenticating.
				if (is_bt_connect == true && authenticate() != 1)
				{
					disconnectBt();
					ret=false;
					Toast.makeText(context, "请使用Acme设备", Toast.LENGTH_LONG).show();
				}
				else
					ret = is_bt_connect;
			}
		}

		return ret;
	}

	/**
	 * Only stops bt; started stays true, so a later connectBt reattaches handler and callback
	 * without starting another timer thread.
	 */
	public void disconnectBt()
	{
		if (bt != null)
			bt.stop();
	}

	public String getBtMac()
	{
		return btMac;
	}

	public String getBtName()
	{
		return null;
	}

	public boolean getBtState()
	{
		return is_bt_connect;
	}

	public String getFactoryName()
	{
		return "Acme";
	}

	public String getHardVer()
	{
		return hardVer;
	}

	/**
	 * Hands out the stored item once and clears it, so a second call returns null until another
	 * card is parsed.
	 */
	public IdCardItem getIdcardInfo()
	{
		IdCardItem item = null;
		if (idCardItem != null)
		{
			item = idCardItem;
			idCardItem = null;
		}

		return item;
	}

	public int getMajorId()
	{
		return majorId;
	}

	/**
	 * Sends command 87 with no payload and waits up to 11 ticks (about 2.2 s). It returns true
	 * only when majorMinorResult comes back as 0.
	 */
	public boolean getMajorMinorId()
	{
		boolean ret = false;
		if (is_bt_connect == false)
			ret = false;
		else
		{
			timeoutCounter = 0;
			majorMinorResult = 0xff;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 87, null);
			bt.write(dst);
			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (majorMinorResult != 0xff)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 10)
						break;
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (majorMinorResult == 0)
				ret = true;
		}

		return ret;
	}

	public int getMinorId()
	{
		return minorId;
	}

	/**
	 * Returns randomData as it stands after the wait. That is null on timeout, or when only
	 * randomResult was set.
	 */
	public byte[] getRandomData()
	{
		byte[] retData = null;
		if (is_bt_connect == false)
			retData = null;
		else
		{
			timeoutCounter = 0;
			randomData = null;
			randomResult = 0xff;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 88, null);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (randomResult != 0xff)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 10)
						break;
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			retData = randomData;
		}
		return retData;
	}

	public String getSoftVer()
	{
		return softVer;
	}

	/**
	 * Sends the current local time as 14 ASCII digits in yyyyMMddHHmmss order with command 16,
	 * with no connection check. After a fixed 1.5 s it returns rssi, the value getReaderVersion
	 * last stored, or 0 if none has arrived.
	 */
	public int getVersionInfo()
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String timeStr = simpleDateFormat.format(curDate);
		byte midBuf[] = timeStr.getBytes();

		byte[] dst = BtReaderProto.FormatDownLinkData(
				(byte) 16, midBuf);
		bt.write(dst);

		try
		{
			Thread.currentThread();
			Thread.sleep(1500);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return rssi;
	}

	/**
	 * Sends command 84 with newKey and waits up to about 2.2 s; it returns true only when
	 * desKeyResult comes back as 0.
	 */
	public boolean modifyDesKey(byte[] newKey)
	{
		boolean ret = false;
		if (is_bt_connect == false)
			ret = false;
		else
		{
			timeoutCounter = 0;
			desKeyResult = 0xff;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 84, newKey);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (desKeyResult != 0xff)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 10)
						break;
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (desKeyResult == 0)
				ret = true;
		}
		return ret;
	}

	/**
	 * Sends command 85 and waits up to about 2.2 s; it returns true only when majorIdResult comes
	 * back as 0.
	 */
	public boolean modifyMajorId(byte[] majorId)
	{
		boolean ret = false;
		if (is_bt_connect == false)
			ret = false;
		else
		{
			timeoutCounter = 0;
			majorIdResult = 0xff;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 85, majorId);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (majorIdResult != 0xff)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 10)
						break;
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (majorIdResult == 0)
				ret = true;
		}
		return ret;
	}

	/**
	 * Sends command 86 and uses the same wait as modifyMajorId, watching majorIdResult.
	 */
	public boolean modifyMinorId(byte[] minorId)
	{
		boolean ret = false;
		if (is_bt_connect == false)
			ret = false;
		else
		{
			timeoutCounter = 0;
			majorIdResult = 0xff;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 86, minorId);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (majorIdResult != 0xff)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 10)
						break;
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (majorIdResult == 0)
				ret = true;
		}
		return ret;
	}

	/**
	 * Returns "" when not connected. Otherwise it returns Resultkaika after up to about 6.2 s,
	 * which is null on timeout.
	 */
	public String readICCID()
	{
		String iccid = "";
		if (is_bt_connect == false)
			iccid = "";
		else
		{
			Resultkaika = null;
			timeoutCounter = 0;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 82, null);
			bt.write(dst);
			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (Resultkaika != null)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 30)
					{
						break;
					}
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			timeoutCounter = 0;

			if (Resultkaika != null)
				iccid = Resultkaika;
			else
				iccid = Resultkaika;
		}

		return iccid;
	}

	/**
	 * Handshakes first through ckeckConnectState. It returns IdCardItem(3) when not connected, and
	 * IdCardItem(2) when the handshake fails or no card arrives within about 10.2 s. isUnicomRead
	 * is reset on each return path.
	 */
	public IdCardItem readIDCard()
	{
		isUnicomRead = true;
		IdCardItem item = null;
		if (is_bt_connect == false)
		{
			item = new IdCardItem(3);
			isUnicomRead = false;
		}
		else
		{
			if(!ckeckConnectState()){
				Log.i("check_woshou","wo shou shi bai");
				isUnicomRead = false;
				return new IdCardItem(2);
			}
			timeoutCounter = 0;
			// Cleared so an item stored earlier cannot end the wait at once.
			idCardItem = null;
			byte[] dst = BtUnicomProto.FormatDownLinkData(
					(byte) 4, null);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (idCardItem != null)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 50)
					{
						break;
					}
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			timeoutCounter = 0;
			isUnicomRead = false;
			if (idCardItem != null)
				item = idCardItem;
			else item = new IdCardItem(2);
		}
		return item;
	}
	
	
	/**
	 * Sends command 89 and waits up to about 3.2 s for formatIdcardInfo's telecom branch to fill
	 * idCardItemTelecom. It returns IdCardItemTelecom(3) when not connected and (2) on timeout.
	 */
	public IdCardItemTelecom readIDCardS()
	{
		IdCardItemTelecom item = null;
		if (is_bt_connect == false)
		{
			item = new IdCardItemTelecom(3);
		}
		else
		{
			timeoutCounter = 0;
			idCardItemTelecom = null;
			byte[] dst = BtReaderProto.FormatDownLinkData(
					(byte) 89, null);
			bt.write(dst);

			try
			{
				while (true)
				{
					Thread.currentThread();
					Thread.sleep(200);
					if (idCardItemTelecom != null)
					{
						break;
					}
					timeoutCounter++;
					if (timeoutCounter > 15)
					{
						break;
					}
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			timeoutCounter = 0;

			if (idCardItemTelecom != null)
				item = idCardItemTelecom;
			else
				item = new IdCardItemTelecom(2);
		}
		return item;
	}

	public void setBtMac(String mac)
	{
		btMac = mac;
	}

	public void setCallBack(IClientCallBack callback)
	{
		clientCallback = callback;
	}

	/**
	 * Does nothing while started. Otherwise it broadcasts GET_MAC, gets the BT instance once and
	 * wires it to this client, then starts a new timer thread.
	 */
	public boolean start()
	{
		if (started == true)
			return true;

		Intent intent = new Intent("com.brisara.client.GET_MAC");
		context.sendBroadcast(intent);

		if (null == bt)
		{
			bt = BT.getInstance();
			bt.setContext(context);
			bt.setHandler(handler);
			bt.setCallBack(btCallback);
		}
		started = true;
		connectThread = new BtReaderTimer(this);
		connectThread.start();
		return true;
	}

	/**
	 * Clearing started makes the next start or connectBt create a fresh timer thread; bt itself is
	 * kept for reuse.
	 */
	public void stop()
	{
		started = false;
		if (bt != null)
		{
			bt.setHandler(null);
			bt.setCallBack(null);
			bt.stop();
			clientCallback = null;
		}
	}
}
