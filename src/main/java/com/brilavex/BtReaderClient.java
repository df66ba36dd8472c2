/*
 * Drives a Bluetooth card reader. connectBt opens a Communication link. Each command method then
 * fills a payload and calls the shared send routine. That routine wraps the payload in sync,
 * header, length, CRC16 and end bytes, sends it, waits for the reply, checks it, and leaves the
 * status and payload in the static returnvalue map for the caller to read. ReadCard sends nothing;
 * it waits for a pushed reply and saves a 256-byte text block and a 1024-byte image block to
 * files, which ReadCardInfo or GetCardInfoBytes later read and decode as fixed UTF-16LE fields. A
 * broadcast receiver registered in the constructor passes ACL connect and disconnect events to an
 * optional callback until Destroy unregisters it.
 */
package com.brilavex;

import ToBmp.Wlt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public class BtReaderClient  {
	/**
	 * Offset of the first payload byte in a frame: eight sync bytes, the head byte, two length
	 * bytes, then the encrypt, module and function bytes.
	 */
	private final static int DATA_POS_INDEX = 14;
	private final static int ENCRPT = 0;
	private final static int HANDSHK_FNUM = 1;
	private final static int HANDSHK_MNUM = 0;
	/**
	 * The send routine writes 0x04 at offset 8 and PAK_END right after the CRC, and the receive
	 * check looks for the same marker bytes.
	 */
	private final static byte PAK_HEAD = 0X04;
	private final static byte PAK_END = 0X06;
	private final static int READCARD_FNUM = 4;
	private final static int READCARD_MNUM = 10;
	private final static int SOLID_LENGH = 5;
	private  boolean bInit = false;
	/**
	 * pNo is created here and never reassigned, so the null checks before MakeCode always pass.
	 */
	private byte[] pNo = new byte[32];
	/**
	 * Static, so each newly constructed instance replaces the Files helper that ReadCard uses in
	 * every instance.
	 */
	private static Files ioFile;
	public byte[] samid = new byte[8];
	/**
	 * gRq and gBh feed GetSID(long,long), and only their low 32 bits reach the 8-byte SID, so they
	 * must be set before any call that builds a code.
	 */
	public long gRq;
	public long gBh;
	/**
	 * Set by ReadCardInfo or GetCardInfoBytes after a successful text read, and read by GetPic, so
	 * it stays empty until one of those reads succeeds.
	 */
	public static String tmpStr = "";
	/**
	 * Taken from the link's ccOk flag in connectBt, and cleared when connecting fails or when
	 * ReadCard's receive throws.
	 */
	public boolean bShellOk = false;
	private Activity  This;
	public byte[] wzTxt = new byte[256];
	
	private Communication cc;
	private BluetoothDevice mDevice;
	/**
	 * Static application context from the most recently constructed instance; later Files helpers
	 * and the files-directory path come from it.
	 */
	private static Context context;
	/**
	 * Size of the receive buffer allocated for each command, 5 * 1024 = 5120 bytes.
	 */
	private static int maxRecvBuffLen = 5 * 1024;
	private static byte[] sendBuff = new byte[1024];
	/**
	 * Static results of the last framed exchange: returnFlag, recvBuffLen (payload length) and
	 * recvData (payload moved to index 0). Command methods read it right after the send routine
	 * returns 0, so commands running at the same time on two threads or two instances overwrite
	 * each other's results.
	 */
	private static HashMap<String,Object> returnvalue = new HashMap<String,Object>();

	/**
	 * Guards Destroy so the receiver is unregistered once, and only if registration succeeded.
	 */
	public boolean bHaveRegReceiver = false;

	public static interface BtStateCallback {
		/**
		 * state is 7 on ACL connect and 8 on ACL disconnect, status is always 0, and The is the
		 * Activity passed to the constructor.
		 */
		public void onBtState(int state, int status, Activity The);
	}//用于蓝牙连接状态的回调接口
	private BtStateCallback mBtStateCallback = null;

	static {
		// Loads the native library once, when the class loads; a missing library raises
		// UnsatisfiedLinkError, which is an Error rather than an Exception, so this catch does not
		// stop it.
		try {
			System.loadLibrary("wlt");
			Log.w("ComShell","java.library.path is:"+System.getProperty("java.library.path"));
			System.out.println("load wlt ok");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seven rows of eight indices into MakeCode's 8-byte mark; the seconds value mod 7 picks the
	 * row, and only the first seven entries of a row are read.
	 */
	private static byte[][] lxTable = new byte[7][];
	static
	{
		lxTable[0] = new byte[] {0x01,0x02,0x04,0x03,0x06,0x05,0x00,0x07};
		lxTable[1] = new byte[] {0x04,0x02,0x01,0x06,0x05,0x00,0x03,0x07};
		lxTable[2] = new byte[] {0x02,0x05,0x04,0x06,0x00,0x03,0x01,0x07};
		lxTable[3] = new byte[] {0x05,0x01,0x00,0x04,0x02,0x06,0x03,0x07};
		lxTable[4] = new byte[] {0x03,0x05,0x01,0x00,0x06,0x02,0x04,0x07};
		lxTable[5] = new byte[] {0x05,0x00,0x02,0x03,0x04,0x06,0x01,0x07};
		lxTable[6] = new byte[] {0x06,0x03,0x05,0x02,0x01,0x04,0x00,0x07};
	}

	/**
	 * If Files creation throws, bInit stays false; if registering throws, bHaveRegReceiver stays
	 * false and Destroy skips unregistering. In both cases the exception is only printed.
	 */
	public BtReaderClient(Activity theThis){
		This = theThis;
		context = This.getApplicationContext();
		Log.w("ComShell","jcontext.getPackageName() is:"+context.getPackageName());

		try {
			ioFile = new Files(context);
			bInit = true;
			mBtStateCallback = null;
			IntentFilter intent = new IntentFilter();
			intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			This.registerReceiver(connectDevices, intent);/*注册广播接收*/
			bHaveRegReceiver = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run before any command, since every command and ReadCard use cc. If the Communication
	 * constructor throws, cc keeps its previous value, and disconnect destroys that older link.
	 */
	public void connectBt(String bt_mac){
		try {
			cc = new Communication(bt_mac);
			bShellOk = cc.ccOk;
		} catch (IOException e) {
			bShellOk = false;
			disconnect();
			e.printStackTrace();
		}
	}



	public void setCallBack(BtStateCallback callback) {
		mBtStateCallback = callback;
	}//设置回调接口

	/**
	 * Only unregisters the broadcast receiver; the Bluetooth link is closed separately by
	 * disconnect.
	 */
	public void Destroy(){
		if(bHaveRegReceiver){
			bHaveRegReceiver = false;
			This.unregisterReceiver(connectDevices);
		}
	}

	public void disconnect(){
		if(cc!=null){
			cc.Destroy();
		}
	}

	/**
	 * Sends the single payload byte 0x53 with encrypt 0, module 0 and function 1, waiting up to
	 * 1000 ms. Returns payload byte 1, sign-extended so 0xFF comes back as -1, when the status
	 * byte is 0 and the payload has more than one byte; every other outcome returns -1.
	 */
	public int id2ShakeHand(){

		byte[] sendBuff = new byte[1024];

		Byte encry = 0x00;
		Byte moduleNum = 0x00;
		Byte funcNum = 0x01;
		int dataLen = 1;
		sendBuff[0] = 0x53;

		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,1000);
		Log.w("ComShell","id2ShakeHand nRet is:"+nRet);
		if(nRet == 0)
		{
			Log.w("ComShell","id2ShakeHand 11");
			// Index 0 exists here because a return of 0 needs at least 18 received bytes, which
			// means a payload of at least one byte.
			byte[] recvData = GetDataFromHash(returnvalue);
			if(recvData[0] == 0x00)
			{
				Log.w("ComShell","id2ShakeHand 22");
				if (GetBytesFromHash(returnvalue) > 0x01) {
					Log.w("ComShell","id2ShakeHand 33");
					return recvData[0x01]; // 故障状态
				}
			}
		}
		Log.w("ComShell","id2ShakeHand 44");
		return   -1;
	}

	/**
	 * Sends the first 8 bytes of key with encrypt 2, module 0x0a and function 6; a key shorter
	 * than 8 bytes makes arraycopy throw. Returns true only when the reply's status byte is 0.
	 */
	public boolean id2InteractionCheck(byte[] key){
		byte[] sendBuff = new byte[1024];
		Byte encry = 0x02;
		Byte moduleNum = 0x0a;
		Byte funcNum = 0x06;
		int dataLen = 8;

		System.arraycopy(key,0,sendBuff,0,8);
		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,1000);

		if(nRet==0){
			byte[] recvData = GetDataFromHash(returnvalue);
			if(recvData[0] == 0x00)
				return true;
		}
		return false;
	}

	/**
	 * Sends an empty payload (module 0x0a, function 7) and waits up to 4000 ms. If the reply
	 * payload is longer than 1000 bytes, copies everything after the first byte into
	 * encryptId2Data, which must hold recvBuffLen - 1 bytes (for example 1295 for a 1296-byte
	 * payload). The status byte is not checked. Returns 0 after the copy, else -1.
	 */
	public int id2ReadCard(byte[] encryptId2Data){
		byte[] sendBuff = new byte[1024];

		Byte encry = 0x02;
		Byte moduleNum = 0x0a;
		Byte funcNum = 0x07;
		int dataLen = 0;

		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,4000);

		if(nRet == 0)
		{
			// recvBuffLen is the payload length stored by the send routine: the frame length minus
			// 17.
			int recvBuffLen = Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			Log.w("ComShell","recvBuffLen is:"+recvBuffLen);
			if (recvBuffLen > 1000) {
				byte[] recvData = GetDataFromHash(returnvalue);

				int recvLen = recvBuffLen-1;
				System.arraycopy(recvData, 0x01, encryptId2Data, 0, recvLen);

				return  0;
			}
		}

		return  -1;
	}

	/**
	 * Sends simType as a one-byte payload (module 3, function 0x0a). The map starts with ST 255,
	 * Result 0 and empty IMSIs, and is returned unchanged unless the payload is longer than 17
	 * bytes and its status byte is 0.
	 */
	public HashMap<String,Object> readSIMInfo(byte simType){
		byte[] sendBuff = new byte[1024];
		byte[] tmpData = new byte[1024];

		HashMap<String,Object> simHm = new HashMap<String,Object>();
		simHm.put("ST",255);
		simHm.put("Result",0);
		simHm.put("G2_len",0);
		simHm.put("G2_IMSI","");

		simHm.put("G3_len",0);
		simHm.put("G3_IMSI","");

		Byte encry = 0x00;
		Byte moduleNum = 0x03;
		Byte funcNum = 0x0a;
		sendBuff[0] = simType;
		int dataLen = 1;
		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,4000);
		if(nRet == 0)
		{
			int recvBuffLen = Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			Log.w("ComShell","recvBuffLen is:"+recvBuffLen);
			if (recvBuffLen > 17) {

				byte[] recvData = GetDataFromHash(returnvalue);
				if(recvData[0]==0x00){
					simHm.put("ST",(int)recvData[0]);
					simHm.put("Result",(int)recvData[1]);

					// Reply payload layout: status, result, G2 length, G2 bytes, G3 length, G3
					// bytes.
					int G2_len = recvData[2];
					Log.w("ComShell","G2_len is:"+G2_len);

					simHm.put("G2_len",G2_len);
					if(G2_len<0)G2_len+=0X100;//长度-1~-128，加256转换成255~128
					System.arraycopy(recvData, 0x03, tmpData, 0, G2_len);
					simHm.put("G2_IMSI",(new String(tmpData)).trim());//去掉首尾的空白和0

					Arrays.fill(tmpData, (byte) 0);//清空
					// The G3 length byte comes right after the G2 bytes; for example, G2_len 15
					// puts it at index 18 and its data from index 19.
					int G3_len = (int)(recvData[3+(int)G2_len]);
					if(G3_len<0)G3_len+=0X100;
					simHm.put("G3_len", G3_len);

					System.arraycopy(recvData,  3+G2_len+1, tmpData, 0, G3_len);//+1跳过长度
					simHm.put("G3_IMSI",(new String(tmpData)).trim());
				}
			}
		}

		return simHm;
	}


	/**
	 * Builds the payload as len1, data1, len2, data2, so dataLen = len1 + len2 + 2, and each
	 * length is sent as one byte. For example, len1 9 and len2 10 put the lengths at indices 0 and
	 * 10 and give dataLen 21.
	 */
	public boolean writeBlankSim(byte[] data1,int len1,byte[] data2,int len2){
		byte[] sendBuff = new byte[1024];

		Byte encry = 0x00;
		Byte moduleNum = 0x03;
		Byte funcNum = 0x0b;
		int dataLen = len1+len2+2;

		sendBuff[0] = (byte)len1;
		System.arraycopy(data1,0,sendBuff,1,len1);

		sendBuff[len1+1] = (byte)len2;
		System.arraycopy(data2,0,sendBuff,len1+2,len2);

		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,3000);

		if(nRet==0){
			byte[] recvData = GetDataFromHash(returnvalue);
			if(recvData[0] == 0x00)
				return true;
		}
		return false;
	}

	/**
	 * Puts the length in front of data as two little-endian bytes; for example, len 300 is sent as
	 * 0x2C, 0x01, then the 300 bytes, for a dataLen of 302.
	 */
	public boolean writeSmsCenter(byte[] data,int len){
		byte[] sendBuff = new byte[1024];

		Byte encry = 0x00;
		Byte moduleNum = 0x03;
		Byte funcNum = 0x0c;
		int dataLen = len+2;

		sendBuff[0] = (byte)(len%256);
		sendBuff[1] = (byte)(len/256);
		System.arraycopy(data,0,sendBuff,2,len);

		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,1000);

		if(nRet==0){
			byte[] recvData = GetDataFromHash(returnvalue);
			if(recvData[0] == 0x00)
				return true;
		}
		return false;
	}

	/**
	 * Sends an empty payload (module 3, function 0x0f). The reply payload is status, length, then
	 * ICCID bytes. The map keeps ST 255 and an empty ICCID unless the payload is longer than 18
	 * bytes with status 0.
	 */
	public HashMap<String,Object> readICCID(){
		byte[] sendBuff = new byte[1024];
		byte[] tmpData = new byte[1024];
		HashMap<String,Object> simHm = new HashMap<String,Object>();
		simHm.put("ST",255);
		simHm.put("ICCID_LEN",0);
		simHm.put("ICCID","");


		Byte encry = 0x00;
		Byte moduleNum = 0x03;
		Byte funcNum = 0x0f;
		int dataLen = 0;
		int nRet = sendCmdChinaUnicom(encry,moduleNum,funcNum,dataLen,sendBuff,4000);
		if(nRet == 0)
		{
			int recvBuffLen = Integer.parseInt(String.valueOf(returnvalue.get("recvBuffLen")));
			Log.w("ComShell","readICCID recvBuffLen is:"+recvBuffLen);
			if (recvBuffLen > 18) {

				byte[] recvData = GetDataFromHash(returnvalue);
				if(recvData[0]==0x00){
					simHm.put("ST",(int)(recvData[0]&0xFF));
					int len = recvData[1];
					simHm.put("ICCID_LEN",len);

					if(len<0)len+=0X100;//长度-1~-128，加256转换成255~128

					System.arraycopy(recvData, 2, tmpData, 0, len);
					simHm.put("ICCID",(new String(tmpData)).trim());//去掉首尾的空白和0
				}
			}
		}

		return simHm;
	}

	//采用异或效验
	private boolean checkId2Data(byte[] data, int len){
		// XORs data[0] through data[len-2] and compares the result with data[len-1]; for example,
		// 0x01, 0x02, 0x03 passes because 0x01 ^ 0x02 = 0x03. len must be at least 1, since 0
		// reads data[-1].
		byte  byParity=0;
		for(int i=0;i<len-1;i++){
			byParity ^= data[i];
		}
		if( data[len-1] == byParity ) {
			Log.w("ComShell","checkId2Data true");
			return true;
		}
		else {
			Log.w("ComShell","checkId2Data false");
			return false;
		}
	}
	/**
	 * Builds the frame: eight 0x55 bytes, 0x04, length 5 + dataLen (low byte then high), encrypt,
	 * module, function, the payload, CRC16 (low then high), then 0x06, which is 17 + dataLen bytes
	 * in all. For example, dataLen 1 gives length 6 and an 18-byte frame. The 256-byte frame
	 * buffer limits dataLen to 239. Returns recvUnicomCheck's code, -2 when nothing arrives, and
	 * -1 when fewer than 18 bytes arrive or receiving throws.
	 */
	public int	sendCmdChinaUnicom(byte encrypt, byte moduleNum, byte functionNum, int dataLen, byte[] data,int timeOut)
	{
		byte	senddd[] = new byte[256];
		byte	tmpData[] = new byte[256];//用于校验和
		byte[] tmpRecvBuff = new byte[4196];
		byte[] recvBuff = new byte[maxRecvBuffLen];

		Util.memset(senddd,0x55, 8);    //同步字段
		senddd[8] = 0x04;       //帧头
		int nSize = 5+dataLen;
		senddd[9] = (byte)(nSize%256);
		senddd[10] = (byte)(nSize/256);
		senddd[11] = encrypt;
		senddd[12] = moduleNum;
		senddd[13] = functionNum;
		if (dataLen > 0)
		{
			Util.memcpy(senddd, 14, data, 0, dataLen);
		}

		// The CRC covers the 5 + dataLen bytes from offset 9: length, encrypt, module, function
		// and payload.
		Util.memcpy(tmpData, 0, senddd,9,5+dataLen);
		short	lCrc = CRC16.getCrc16(tmpData, 5+dataLen);

		byte byParityLow = (byte)(lCrc & 0xFF);
		byte byParityHigh = (byte)((lCrc>>8) & 0xFF);
		senddd[14+dataLen] = byParityLow;
		senddd[14+dataLen+1] = byParityHigh;
		senddd[14+dataLen+2] = PAK_END;

		int len = 14+dataLen+3;

		try {
			// A send IOException is only printed; the receive below still runs, and with no reply
			// it gives -2 or -1.
			cc.ClearBuff();
			Log.w("ComShell", "SendMessage senddd is:" + Util.toHexStringNoSpace(senddd, len));
			cc.SendMessage(senddd, len);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		try{
			hashData.clear();
			// The map returned by the link replaces hashData; its recvBuffLen and recvData hold
			// the raw frame length and bytes.
			hashData = cc.ReceiveMessage(timeOut);
			if (hashData.size() == 0) return -2;
			byte[] recvData = GetDataFromHash(hashData);

			len = GetBytesFromHash(hashData);
			Log.w("ComShell", "In sendCmdChinaUnicom rLen is:" + len);
			// 18 bytes is the shortest frame with a one-byte payload. A shorter reply returns -1
			// and leaves returnvalue holding the previous exchange.
			if (len >= 18) {

				System.arraycopy(recvData, 0, tmpRecvBuff, 0, len);

				int nRet = recvUnicomCheck(tmpRecvBuff, len);
				Log.w("ComShell","recvUnicomCheck nRet is:"+nRet);
				// returnvalue is filled even when the check fails, so callers must test the return
				// value before reading it. The payload length is the frame length minus its 17
				// framing bytes.
				returnvalue.put("returnFlag",nRet);
				returnvalue.put("recvBuffLen",len-17);

				//数据部分移到开头
				System.arraycopy(tmpRecvBuff, 14, tmpRecvBuff, 0,len-17);
				returnvalue.put("recvData",tmpRecvBuff);
				return nRet;
			}

		}catch(IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// 0:成功 -1:包头错误 -2:长度错误 -3:校验错误
	private static int recvUnicomCheck(byte[] _rData, int rLen)
	{
		byte[]	chkBuff = new byte[4196];

		if ((_rData[0] != 0x55) && (_rData[8] != 0x04) && (_rData[rLen-1] != 0x06))
			return -1;
		// The declared length counts encrypt, module, function, payload and the two CRC bytes; the
		// eight sync bytes, the head, the two length bytes and the end byte make up the other 12.
		// For example, declared 6 requires rLen 18.
		if (rLen != (12 + (_rData[10] & 0xFF)*256 + (_rData[9] & 0xFF)))
			return -2;

		// Covers rLen - 12 bytes from offset 9 (length, encrypt, module, function and payload),
		// the same span the sender covers.
		System.arraycopy(_rData, 9, chkBuff, 0, rLen-12);
		int crcValue = CRC16.getCrc16(chkBuff, rLen-12);
		// The CRC comes back signed here, so a negative value is moved into 0..65535 before being
		// compared with the unsigned received bytes; for example, -1 becomes 65535.
		if(crcValue<0)crcValue+=0X10000;

		int ge = 0;
		int shi = 0;
		// The received CRC is low byte at rLen-3 and high byte at rLen-2, each moved into 0..255;
		// for example, 0x34 then 0x12 compares as 0x1234.
		if (_rData[rLen-3]<0)ge = _rData[rLen-3]+256;
		else ge =  _rData[rLen-3];
		if (_rData[rLen-2]<0)shi= _rData[rLen-2]+256;
		else shi = _rData[rLen-2];
		if (crcValue == 256*shi+ge)
			return 0;
		else
			return -3;
	}




	@SuppressLint("SdCardPath")
	private void writeWltFile(byte[] wltBuff){
		Log.w("ComShell","In writeWltFile 00");
		// Overwrites a fixed external-storage file with wltBuff; any failure to create or write it
		// is only printed.
		String wltFilename = "/mnt/sdcard/zp.wlt";
		File file = new File(wltFilename);
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			FileOutputStream fos = new FileOutputStream(wltFilename);
			fos.write(wltBuff);
			fos.flush();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	private HashMap<String,Object> hashData = new HashMap<String,Object>();

	/**
	 * Only ACL connect and disconnect arrive here, because the constructor's filter lists just
	 * those two actions; nothing is reported while no callback is set.
	 */
	private BroadcastReceiver connectDevices = new BroadcastReceiver() {//创建监听广播，用于获取连接结果广播
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();//获取广播
			if (mBtStateCallback == null) return;
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				mBtStateCallback.onBtState(7,0,This);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				mBtStateCallback.onBtState(8,0,This);
			} else {
				return;
			}
		}
	};


	public void Start() {
	}
	/**
	 * Sends no command: it waits 1500 ms, then does one receive. A reply is accepted when it has
	 * at least 1294 bytes and byte 9 is 0x90. Then 256 text bytes from offset 14 go to wz.txt and
	 * 1024 image bytes from offset 270 go to zp.wlt. If the receive throws, the link is
	 * disconnected and D_ERROR is returned.
	 */
	public globalEnum ReadCard(){
		globalEnum readResult =null;
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];

		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		hashData.clear();
		try {
			hashData = cc.ReceiveMessage(1295);
		} catch (IOException e) {
			bShellOk = false;
			disconnect();
			e.printStackTrace();
			return globalEnum.D_ERROR;
		}

		if(hashData.size() == 0) return globalEnum.D_ERROR;
		if (GetDataFromHash(hashData).length > 0) {
			byte[] data = GetDataFromHash(hashData);

			// Offsets here count from the start of the raw received bytes, because this path does
			// not go through the send routine that moves the payload to index 0.
			if(data.length >= 270 + 1024 && ((data[9] == (byte)0x90)||(data[9] == (byte)0x90))){//都是0x90
				System.arraycopy(data, 14, txt, 0, 256);
				System.arraycopy(data, 270, BMPDATA, 0, 1024);
				try {
					ioFile.WriteByteToFile("wz.txt",txt, 0, 256,false);
					// A write failure is only printed, and the result still reports
					// GetDataSuccess.
					ioFile.WriteByteToFile("zp.wlt",BMPDATA, 0, 1024,false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.w("ComShell","ReadCard ok");
				readResult = globalEnum.GetDataSuccess;
			}else{
				cc.ClearBuff();
				readResult = globalEnum.D_VALIDATE_ERROR;//从卡中读取文字内容验证出错
			}
		}
		else{
			readResult = globalEnum.D_ERROR;
		}
		return readResult;
	}

	/**
	 * Reads the text block saved by ReadCard. When bytes come back, it deletes wz.txt, recomputes
	 * tmpStr with a new MakeCode and formats the fields decoded by the getters below. GetPic
	 * relies on that tmpStr, so this call must come first. A NumberFormatException from gender or
	 * nation parsing is not caught here.
	 */
	public String ReadCardInfo(){
		Files ioFile = new Files(context);

		byte[] cardInfo = new byte[256];
		String str = "";
		int nlen = 0;
		try {
			nlen = ioFile.ReadByteToBuf("wz.txt",cardInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(nlen>0){
			ioFile.DeleteFile("wz.txt");
			if ( pNo != null )
			{
				str = new String(pNo);
				try {

					tmpStr = MakeCode( GetSID( gRq, gBh) );
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				str = String.format("姓名：%s 性别：%s 民族：%s 出生日期：%s 住址：%s 身份证号：%s 签发机关：%s 有效期：%s-%s",
						GetName(cardInfo),
						GetGender(cardInfo),
						GetNational(cardInfo),
						GetBirthday(cardInfo),
						GetAddress(cardInfo),
						GetIndentityCard(cardInfo),
						GetIssued(cardInfo),
						GetStartDate(cardInfo),
						GetEndDate(cardInfo) );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else{
			str = "读取身份证信息文件失败！";
		}
		return str;
	}

	/**
	 * Each nibble is masked with 0x0f after the shift, so a negative byte such as (byte)0xAB still
	 * gives 'a' and 'b'.
	 */
	static String toHexStringNoSpace(byte b) {
		char buffer[] = {
				Character.forDigit(b >> 4 & 0x0f, 16),
				Character.forDigit(b & 0x0f, 16)
		};
		return new String(buffer);
	}

	/**
	 * Joins the first len bytes as two hex digits each and uppercases the result; for example,
	 * {0x0A, (byte)0xFF} gives 0AFF.
	 */
	public static String HexToString(byte[] b, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++) {
			buffer.append(toHexStringNoSpace(b[i]));
		}
		return buffer.toString().toUpperCase();
	}


	/**
	 * Reads characters 4-11 as one decimal number and 12-21 as another, and packs each into 4
	 * little-endian bytes. The string needs at least 22 characters, and a 10-digit part above
	 * 2147483647 makes parseInt throw.
	 */
	public static byte[] GetSID(String instr) {
		byte[] sid = new byte[8];
		String str = instr;
		String srq = str.substring(4, 12);
		String sbh = str.substring(12, 22);
		int rq = Integer.parseInt(srq);
		int bh = Integer.parseInt(sbh);
		byte[] brq = intToByte(rq);
		byte[] bbh = intToByte(bh);
		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);
		return sid;
	}

	/**
	 * Same packing as the string overload but from longs: the low 32 bits of rq fill bytes 0-3 and
	 * those of bh fill bytes 4-7.
	 */
	public static byte[] GetSID(long rq, long bh) {
		byte[] sid = new byte[8];
		Log.w("GetSID", "rq is:" + rq);
		Log.w("GetSID", "bh is:" + bh);
		byte[] brq = intToByte(rq);
		byte[] bbh = intToByte(bh);
		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);
		return sid;
	}




	/**
	 * Changes the 8-byte SID in place using the current time and returns it as 16 uppercase hex
	 * digits, so the same SID gives different codes at different seconds. mark holds yyyymmdd in
	 * bytes 0-3 and hhmmss in bytes 4-6, little-endian; for example, 13:05:09 gives ntime 130509 =
	 * 0x01FDCD, so mark[4..6] is CD FD 01.
	 */
	public static String MakeCode(byte[] buf) throws IOException {
		byte[] mark = new byte[8];

		int nday, ntime, nsec;
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		int y = t.year;
		int mon = t.month + 1;
		int d = t.monthDay;
		int h = t.hour; // 0-23
		int min = t.minute;
		int s = t.second;

		nday = y * 100 + mon;
		nday = nday * 100 + d;
		ntime = h * 100 + min;
		ntime = ntime * 100 + s;
		nsec = s;

		mark[0] = (byte) (nday & 0xFF);
		mark[1] = (byte) ((nday >> 8) & 0xFF);
		mark[2] = (byte) ((nday >> 16) & 0xFF);
		mark[3] = (byte) ((nday >> 24) & 0xFF);
		mark[4] = (byte) (ntime & 0xFF);
		mark[5] = (byte) ((ntime >> 8) & 0xFF);
		mark[6] = (byte) ((ntime >> 16) & 0xFF);
		mark[7] = (byte) 0;

		// The seconds are added to buf[3], which the loop below skips, so this addition is the
		// only change to byte 3.
		buf[3] += nsec;

		// n = seconds mod 7 picks the lxTable row; for example, second 9 picks row 2. Loop steps
		// 0-2 XOR buf[0..2] and steps 3-6 XOR buf[4..7], each with the mark byte at the index the
		// row gives.
		int n = nsec % 7;
		for (int i = 0; i < 7; i++) {
			if (i < 3)
				buf[i] = (byte) ((int) (buf[i]) ^ (int) (mark[lxTable[n][i]]));
			else
				buf[i + 1] = (byte) ((int) (buf[i + 1]) ^ (int) (mark[lxTable[n][i]]));
		}

		String str = HexToString(buf, 8);
		return str;
	}

	/**
	 * Builds a new code from gRq and gBh and passes it, with the wlt buffer, a fixed license path
	 * and the output buffer, to Wlt.GetBmpByBuff, returning its result unchanged. If MakeCode
	 * throws, an empty code is passed.
	 */
	public int GetPicByBuff(byte[] wltBuff,byte[] bmpBuff) {
		Wlt w = new Wlt();
		String s = "";
		String termBPath = "/mnt/sdcard/";
		String sq = termBPath+"Termb.Lic";

		try {
			s =  MakeCode( GetSID(  gRq, gBh) );
		} catch (IOException e) {
			e.printStackTrace();
		}
		int nRet=w.GetBmpByBuff(wltBuff,s,sq,bmpBuff);
		return nRet;
	}


	/**
	 * Unlike GetPicByBuff, this reuses tmpStr from the last successful ReadCardInfo or
	 * GetCardInfoBytes instead of computing a new code. Both path arguments need a trailing
	 * separator, because the file names are appended directly.
	 */
	public int GetPic(String wltPath,String termBPath) throws IOException {
		Wlt w = new Wlt();
		int nRet = -1;
		String s = "";
		String filename = wltPath + "zp.wlt";
		String sq = termBPath + "Termb.Lic";
		try {
			s = GetTmpStr();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.w("GetPic","filename is:"+filename);
		Log.w("GetPic","sq is:"+sq);
		Log.w("GetPic","TmpStr is:"+s);
		nRet = w.GetBmp(filename, s, sq);

		return nRet;
	}

	private String GetTmpStr() throws IOException {
		return tmpStr;
	}

	/**
	 * Returns the raw 256-byte text block, or null when wz.txt is not in the app's files directory
	 * or reads as empty. A successful read calls DeleteFile on it and refreshes tmpStr, as
	 * ReadCardInfo does.
	 */
	public byte[] GetCardInfoBytes(){
		Files ioFile = new Files(context);

		byte[] cardInfo = new byte[256];
		int nlen = 0;
		String path = context.getFilesDir().getAbsolutePath()+"/";
		File f = new File(path+"wz.txt");


		if (!f.exists()){
			Log.w("ComShell","wz.txt is null");
			cardInfo = null;
		}else{
			try {
				nlen = ioFile.ReadByteToBuf("wz.txt",cardInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(nlen>0){
				ioFile.DeleteFile("wz.txt");
				if ( pNo != null )
				{
					String str = new String(pNo);
					try {

						tmpStr = MakeCode( GetSID( gRq, gBh) );
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return cardInfo;
			}
			else{
				cardInfo = null;
			}
		}
		return cardInfo;
	}
	/**
	 * Text block byte ranges, all UTF-16LE: name 0-29, gender 30-31, nation 32-35, birthday 36-51,
	 * address 52-121, identity 122-157, issuer 158-187, start 188-203, end 204-219.
	 */
	public String GetName(byte[] data) throws UnsupportedEncodingException {
		byte[] name = new byte[30];
		Util.memcpy(name, 0, data, 0, 30);
		return new String(name, "UTF-16LE");
	}

	/**
	 * 0 : 女，1：男
	 */
	public int GetGender(byte[] data) {
		// One UTF-16LE character is parsed as an integer: 1 returns 1, any other digit returns 0,
		// and a non-digit throws a NumberFormatException that is not caught.
		byte[] gender = new byte[2];
		Util.memcpy(gender, 0, data, 30, 2);

		String sGender = "";
		try
		{
			sGender = new String(gender, "UTF-16LE");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (Integer.valueOf(sGender)==1)
		{
			return 1;
		}
		else {
			return 0;
		}
	}

	public String GetNational(byte[] data) {
		// Two UTF-16LE characters such as "01" are parsed as a number and passed to
		// GetNationalFromCode; a non-numeric code throws NumberFormatException, while an encoding
		// failure returns an empty string.
		byte[] national = new byte[4];
		Util.memcpy(national, 0, data, 32, 4);
		try {
			String strNational = new String(national, "UTF-16LE");
			String s = GetNationalFromCode(strNational);
			return s;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	public String GetBirthday(byte[] data) throws UnsupportedEncodingException {
		// Puts the first 8 decoded characters back together in the same order, so the result
		// equals sBirthday's first 8 characters.
		byte[] birthday = new byte[16];
		Util.memcpy(birthday, 0, data, 36, 16);
		String sBirthday = new String(birthday,"UTF-16LE");
		return String.format("%s%s%s", sBirthday.substring(0,4),sBirthday.substring(4,6),sBirthday.substring(6,8));
	}

	public String GetAddress(byte[] data) throws UnsupportedEncodingException {
		byte[] address = new byte[70];
		Util.memcpy(address, 0, data, 52, 70);
		return new String(address, "UTF-16LE");
	}

	public String GetIndentityCard(byte[] data) throws UnsupportedEncodingException {
		byte[] identity = new byte[36];
		Util.memcpy(identity, 0, data, 122, 36);
		return new String(identity,"UTF-16LE");
	}

	public String GetIssued(byte[] data) throws UnsupportedEncodingException {
		byte[] issued = new byte[30];
		Util.memcpy(issued, 0, data, 158, 30);
		return new String(issued, "UTF-16LE");
	}

	public String GetStartDate(byte[] data) throws UnsupportedEncodingException {
		byte[] start = new byte[16];
		Util.memcpy(start, 0, data, 188, 16);
		String sStart = new String(start, "UTF-16LE");
		return String.format("%s%s%s", sStart.substring(0,4),sStart.substring(4,6),sStart.substring(6,8));
	}

	public String GetEndDate(byte[] data) throws UnsupportedEncodingException {
		byte[] end = new byte[16];
		Util.memcpy(end, 0, data, 204, 16);
		String sEnd = new String(end, "UTF-16LE");
		String strTem = sEnd.substring(0,4);
		String mEnd = "";
		// A decoded value shorter than 5 characters returns only its first 4; otherwise the first
		// 8 are returned, as for the start date.
		if (sEnd.length()<5)
		{
			mEnd = strTem;
		}
		else
		{
			mEnd = String.format("%s%s%s", sEnd.substring(0,4),sEnd.substring(4,6),sEnd.substring(6,8));
		}
		Log.w("777","mEnd is:" + mEnd);
		return mEnd;
	}

	/**
	 * Codes 1 to 56 map to fixed names, and anything else, including 0, maps to the default.
	 * Leading zeros parse fine, so "05" gives 5.
	 */
	private String GetNationalFromCode(String nationalCode) {
		int n = Integer.valueOf(nationalCode);
		String s = "";
		switch (n) {
			case 1:
				s = "汉族";
				break;
			case 2:
				s = "蒙古族";
				break;
			case 3:
				s = "回族";
				break;
			case 4:
				s = "藏族";
				break;
			case 5:
				s = "维吾尔族";
				break;
			case 6:
				s = "苗族";
				break;
			case 7:
				s = "彝族";
				break;
			case 8:
				s = "壮族";
				break;
			case 9:
				s = "布依族";
				break;
			case 10:
				s = "朝鲜族";
				break;
			case 11:
				s = "满族";
				break;
			case 12:
				s = "侗族";
				break;
			case 13:
				s = "瑶族";
				break;
			case 14:
				s = "白族";
				break;
			case 15:
				s = "土家族";
				break;
			case 16:
				s = "哈尼族";
				break;
			case 17:
				s = "哈萨克族";
				break;
			case 18:
				s = "傣族";
				break;
			case 19:
				s = "黎族";
				break;
			case 20:
				s = "傈僳族";
				break;
			case 21:
				s = "佤族";
				break;
			case 22:
				s = "畲族";
				break;
			case 23:
				s = "高山族";
				break;
			case 24:
				s = "拉祜族";
				break;
			case 25:
				s = "水族";
				break;
			case 26:
				s = "东乡族";
				break;
			case 27:
				s = "纳西族";
				break;
			case 28:
				s = "景颇族";
				break;
			case 29:
				s = "柯尔克孜族";
				break;
			case 30:
				s = "土族";
				break;
			case 31:
				s = "达斡尔族";
				break;
			case 32:
				s = "仫佬族";
				break;
			case 33:
				s = "羌族";
				break;
			case 34:
				s = "布朗族";
				break;
			case 35:
				s = "撒拉族";
				break;
			case 36:
				s = "毛难族";
				break;
			case 37:
				s = "仡佬族";
				break;
			case 38:
				s = "锡伯族";
				break;
			case 39:
				s = "阿昌族";
				break;
			case 40:
				s = "普米族";
				break;
			case 41:
				s = "塔吉克族";
				break;
			case 42:
				s = "怒族";
				break;
			case 43:
				s = "乌孜别克族";
				break;
			case 44:
				s = "俄罗斯族";
				break;
			case 45:
				s = "鄂温克族";
				break;
			case 46:
				s = "崩龙族";
				break;
			case 47:
				s = "保安族";
				break;
			case 48:
				s = "裕固族";
				break;
			case 49:
				s = "京族";
				break;
			case 50:
				s = "塔塔尔族";
				break;
			case 51:
				s = "独龙族";
				break;
			case 52:
				s = "鄂伦春族";
				break;
			case 53:
				s = "赫哲族";
				break;
			case 54:
				s = "门巴族";
				break;
			case 55:
				s = "珞巴族";
				break;
			case 56:
				s = "基诺族";
				break;
			default:
				s = "其他";
				break;
		}
		return s;
	}

	/**
	 * Keeps the low 32 bits of i, least significant byte first; for example, 0x12345678 becomes 78
	 * 56 34 12.
	 */
	private static byte[] intToByte(long i) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & i);
		bytes[1] = (byte) ((0xff00 & i) >> 8);
		bytes[2] = (byte) ((0xff0000 & i) >> 16);
		bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;
	}

	/**
	 * Copies recvBuffLen bytes of recvData into a new array. Returns null when the length is 0 or
	 * missing or the copy throws, so callers that index the result depend on a nonzero length.
	 */
	private byte[] GetDataFromHash(HashMap<String,Object> hashData) {
		byte[] bs ;
		int len = GetBytesFromHash(hashData);
		if(len > 0){
			bs = new byte[len];
			try {
				Util.memcpy(bs, 0, (byte[])hashData.get("recvData"), 0, GetBytesFromHash(hashData));
				return bs;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads recvBuffLen through its string form, so an Integer value parses; a missing key gives
	 * 0.
	 */
	private int GetBytesFromHash(HashMap<String,Object> hashData) {
		if (hashData.get("recvBuffLen") != null) {
			return Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
		}
		else {
			return 0;
		}
	}
}
