/*
 * Reads an identity card over NFC-B by relaying frames between the card and a remote server that
 * drives the card. setTheServer must create the socket client, and isNFC must connect the tag and
 * create the NfcBReader, before readCardWithIntent runs. That method connects, sends reservation
 * packets until a ResponseParser thread reports state 2, then sends a read request and polls
 * nfcStatus until card data arrives or 15 seconds pass. Each server reply starts a ResponseParser,
 * which calls sendNfc to exchange a command with the card and starts NfcResponseTask to return the
 * answer. state, nfcStatus, progress and errorDesc are shared across these threads.
 */
package com.pelvobex.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.pelvobex.SYDReader.CommandBuilder;
import com.pelvobex.SYDReader.ConsantHelper;
import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.HexUtil;
import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.NfcBReader;
import com.pelvobex.SYDReader.Packet;
import com.pelvobex.SYDReader.ReceiveCallback;
import com.pelvobex.SYDReader.SYDReaderHelper;
import com.pelvobex.SYDReader.SocketClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * NFC身份证读卡的帮助类
 *
 */
public class SYDnfcReaderHelper implements ReceiveCallback {
	private final int cmdTypeOne = 0x01;
	private final int cmdTypeTwo = 0x02;
	private final int cmdTypeThree = 0x03;
	private final int cmdTypeFour = 0x04;
	private final int cmdTypeFive = 0x05;
	private final int cmdTypeSix = 0x06;
	
	private final int stepOne = 0x01;
	private final int stepTwo = 0x02;
	private final int stepFour = 0x04;
	private final int stepFive = 0x05;
	private final int stepSix = 0x06;
	private final int stepSeven = 0x07;
	private final int stepEight = 0x08;
	private final int stepNine = 0x09;
	/** 设备ID,缺省为0 */
	public static String deviceId = "0";
	private android.nfc.Tag tag;// 盛放tag的一个标签
	private NfcB nfcB;// NfcB的工具类
	volatile int nfcStatus = 0;// 0--等待卡的回应,1--读卡成功
	/**
	 * Set only by isNFC on a connected tag; sendNfc uses it for every card exchange, so isNFC has
	 * to succeed before a read.
	 */
	NfcBReader protocol;// NfcB读卡协议

	Handler handler = null;// 接收进度消息的Handler
	private Context context;// 应用的Context
	/**
	 * "FFFF" is sent with each reservation; ResponseParser replaces it with the server's value,
	 * which later packets carry.
	 */
	String sessionId = "FFFF";
	volatile int state = 0;// 0--发起预占,1--等待预占回应,2--预占成功,4--出错,5--结束
	private int retryCount = 3;// 重试最大次数
	int progress = 0;// 进度条
	private String errorDesc = null;//错误信息
	/**
	 * Last result code from tag 0201, written by ResponseParser.
	 */
	int resultCode = 0;

	private int retryLimit = 5;// 重试次数
	/**
	 * Used by the reader-mode overload of EnableSystemNFCMessage; skipping the NDEF check hands
	 * the tag over without reading NDEF data first.
	 */
	public static int readerFlags = NfcAdapter.FLAG_READER_NFC_A
			| NfcAdapter.FLAG_READER_NFC_B
			| NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
	// 读取的身份证信息
	IdentityCardZ identityCard;
	/**
	 * Null until setTheServer creates it, and replaced by ServerConnectTask; connect_server and
	 * readCardWithIntent dereference it directly.
	 */
	SocketClient connection;
	private String serverHost;
	private int serverPort;
	/** 授权值 */
	private String authKey;
	/** 服务器标志位 */
	private int authSlot;
	CommandBuilder cardSession = null;
	/**
	 * Decodes server frames and encodes card answers inside sendNfc.
	 */
	com.pelvobex.packet.PacketCodec codec ;
	/**
	 * The device ID is read at once, so the context must provide the telephony service and the
	 * permission named on getDeviceId.
	 */
	public SYDnfcReaderHelper(Handler mainHandler, Context appcontext) {
		this.handler = mainHandler;
		this.context = appcontext;
		getDeviceId();
		codec = new com.pelvobex.packet.PacketCodec();
	}
public static String getstaticDeviceId()
{
	return deviceId;
}
	/** 字节数组转十六进制字符串
	 * @param bytes 字节数组
	 * @param byleng 转换的长度
	 * @return 转换后字符串
	 */
	private String ByteArrayToHexString(byte[] bytes, int byleng) {
		// Each byte becomes two uppercase hex digits, high nibble first, e.g. {0x3A, 0x05} with
		// byleng 2 gives "3A05"; byleng must not exceed bytes.length.
		char[] HexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		String Data = "";
		for (int n = 0; n < byleng; n++) {
			Data += HexTable[((bytes[n] & 0xFF) >> 4)];
			Data += HexTable[(bytes[n] & 0x0F)];
		}
		return Data;
	}


	/**
	 * 获取设备码,需要权限 android.permission.READ_PHONE_STATE;
	 */
	public void getDeviceId() {
		TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// Both static device ID fields get the same value, with the fixed fallback used when the
		// system returns no ID.
		SYDReaderHelper.deviceId = (deviceId != null) ? deviceId : "2015102615231234";
		SYDnfcReaderHelper.deviceId = (deviceId != null) ? deviceId :"2015102615231234";
	}

	/**
	 * 关闭系统的nfc提醒消息
	 */
	public final void DisableSystemNFCMessage() {
		// The context is cast to Activity; nothing happens when there is no adapter or NFC is off.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter != null) {
			if (adapter.isEnabled()) {
				adapter.disableForegroundDispatch((Activity) context);
			}
		}
	}

	/**
	 * 打开系统的nfc提醒消息
	 */
	public final boolean EnableSystemNFCMessage() {
		NfcAdapter adapter;
		boolean ok = false;
		// Returns false unless the NFC service exists and the adapter is present and enabled;
		// dispatch then sends tag intents to this activity class with SINGLE_TOP, and
		// isNFC(Intent) reads them.
		if (context.getSystemService(android.content.Context.NFC_SERVICE) != null) {
			adapter = NfcAdapter.getDefaultAdapter(context);
			if (adapter == null) {
				return ok;
			}
			if (adapter.isEnabled()) {//开启nfc识别模式
				PendingIntent pintent = PendingIntent.getActivity(
						context,
						0,
						new Intent(context, context.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
						0);
				IntentFilter[] ifilters = new IntentFilter[] {};
				if (adapter != null) {
					adapter.enableForegroundDispatch((Activity) context,
							pintent, ifilters, null);
				}
				ok = true;
			}
		}
		return ok;
	}
	/**
	 * Reader mode delivers tags to the callback, where isNFC(Tag) can take them; a missing or
	 * disabled adapter or any exception, such as a context that is not an Activity, gives false.
	 */
	public boolean EnableSystemNFCMessage(NfcAdapter.ReaderCallback frontcall)
	{
		boolean ok = false;
		try {
			
			NfcAdapter adapter= NfcAdapter.getDefaultAdapter(context);
			if(adapter == null)
			{
				return false;
			}
			if(!adapter.isEnabled())
			{
				return false;
			}
			Bundle bn = new Bundle();
			//卡片在位检测间隔设置为3000毫秒
			bn.putInt("presence", 3000);
			adapter.enableReaderMode((Activity)this.context, frontcall, readerFlags, bn);
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ok;
	}
	@Override
	public void OnRecUsbData() {
	}

	@Override
	public void OnRecServerData() {
		// Each server packet starts a new ResponseParser thread, so replies are parsed off the
		// socket's receiving thread.
		deal_socket_out();
	}

	/**
	 * 启动读卡线程
	 */
	public  void Protocol_read_info_now() {
		new NfcReadThread(this).start();
	}
	/**
	 * 结束会话并关闭与服务器的连接
	 */
	public void close() {
		try {
			// State 5 is set first: it ends the polling loops in readCardWithIntent, stops
			// progress updates and makes sendNfc return false.
			state = 5;
			if (this.connection != null)
				this.connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * socket连接服务器
	 * @return boolean
	 */
	
	public boolean connect_server()
	{
		return connection.connect(serverHost, serverPort);
	}
	final void err_tip(int errcode,boolean force)
	{
		// Records only the description, indexed by the negated code: -7 reads ERROR_DESC[7] and
		// -11 reads ERROR_DESC[11].
		errorDesc = ConsantHelper.ERROR_DESC[0-errcode];
	}
	
	public String getErrMessage()
	{
		// readCardWithIntent sets a failure text at its start and a successful read does not
		// replace it, so this message alone does not tell success from failure.
		if(errorDesc == null)
		{
			errorDesc ="未知错误,请重新尝试";
		}
		return errorDesc;
	}
	/**
	 * 在新线程中重新连接服务器并发送请求
	 */
	private void get_new_pack() {
		// ServerConnectTask replaces connection with a new socket before sending.
		new Thread(new ServerConnectTask(this)).start();
	}
	/**
	 * 在新线程中处理服务器传递过来的数据
	 */
	private void deal_socket_out() {
		new Thread(new ResponseParser(this)).start();
	}
	/**
	 * 读取身份证信息,会阻塞当前线程,请在后台线程中调用
	 * @param intent
	 * @return 读到的身份证信息
	 */
	public IdentityCardZ readCardWithIntent(Intent intent)
	{
		// The empty card created here is returned on every failure path; only ResponseParser
		// replaces it with a filled one.
		identityCard = new IdentityCardZ();
		progress = 0;
		errorDesc = "读取失败";
		//连接服务器
		boolean result =connect_server();
		// A failed connection returns at once with code -11, before any progress is reported.
		if (!result) {// 连接失败
			err_tip(-11,true);
			return identityCard;
		}
		handle_progress(8);
		long lstTicks;
		
		retryLimit = 5;
		if (cardSession == null) {
			cardSession = new CommandBuilder();
		}
		
		// One 15-second deadline in lstTicks bounds reservation, read request and polling
		// together.
		int time_out = 15000;//给nfc的读卡时间
		lstTicks = SystemClock.uptimeMillis() + time_out;
		boolean sended = false;
		retryCount = 3;
		outer:
		do {
			
			// retryCount is decremented before the check, so passes run with 2, 1 and 0, and the
			// pass that reaches -1 breaks.
			retryCount--;
			if (lstTicks < SystemClock.uptimeMillis() || retryCount < 0) {
				break;
			}
			state = 0;
			// stime is checked before it is decremented, so up to four reservations go out, logged
			// [2], [1], [0] and [-1], and the next pass breaks.
			int stime = 3;
			do
			{
				byte[] sdBytes = new byte[1024];
				//整个预占时间加上预占最多需要的时间总和不高于总读卡时间
				if (lstTicks < SystemClock.uptimeMillis() || stime < 0) {
					break;
				}
				if (state == 0) {
					//第一次不等待,之后每次重新预占前等待500ms
					if (!sended) {
						sended = true;
					} else {
						SystemClock.sleep(500);
					}
					stime--;
					DebugLog.info("","发起预占"+"["+stime+"]");
				    sessionId = "FFFF";
					SYDReaderHelper.readState = 1;
					state = 0;
					byte [] len0 = new byte[8];
					len0[0] = 8;
					len0[2] = 1;//预占命令
					len0[3] = 1;
					// The 8-byte body begins with its own length and is wrapped with the device ID
					// and the just-reset session ID.
					int sendlen = com.pelvobex.protocol.PacketCodec.encodePacket(len0, 8, deviceId, sdBytes, sessionId, true);
					state = 1;//已下发预占命令,等待回应 (发送前置位, 以免覆盖已到的回应)
					connection.send(sdBytes, 0, sendlen);
					continue;
				}
				if(state == 1)
				{//等待预占回应
					// Polls every 300 ms until ResponseParser sets state 2 or 4 or the deadline
					// passes.
					SystemClock.sleep(300);
					continue;
				}
				if (state == 4) {//预占出错,重新发起预占
					state = 0;
					SystemClock.sleep(300);
					continue;
				}
				// Reached after the reservation succeeds (state 2); state 3 instead jumps to the
				// next outer pass.
				if (state != 3) 
				{					
					state = 0;
					handle_progress(15);
					byte[] sddata = new byte[2048];
					//组读卡请求包
					Packet packet = new Packet();
					packet.setStartByte();
					packet.setType((byte) 5);
					packet.setCommand((byte) 1);
					packet.setLength(0);
					// The sequence is derived from the packet's serialized form before the end
					// byte is set.
					packet.setSequence(packet.serialize());
					packet.setEndByte();
					byte[] frame = new byte[4000];
					frame[0] = packet.getStartByte();
					frame[1] = packet.getType();
					frame[2] = packet.getCommand();
					frame[3] = (byte) (packet.getLength() & 0xFF);
					frame[4] = (byte) (packet.getLength() >> 8);
					int pos = 5;
					// With length 0, bytes 0 to 4 hold start, type, command and the little-endian
					// length, the sequence goes to bytes 5 and 6 low byte first, the end byte to
					// 7, and length is 8.
					if (packet.getLength() > 0) {
						System.arraycopy(packet.getPayload(), 0, frame, 5, packet.getLength());
						pos = packet.getLength() + 5;
					}
					frame[pos] = (byte) (packet.getSequence() & 0xFF);
					pos++;
					frame[pos] = (byte) (packet.getSequence() >> 8);
					pos++;
					frame[pos] = packet.getEndByte();
					int length = pos + 1;
					System.arraycopy(frame, 0, sddata, 0, length);
					// Reset before sending, so only ResponseParser's success for this request sets
					// it to 1.
					nfcStatus = 0;
					try {
						// sendNfc sees type 5 with command 1, starts a card session and queues the
						// card's answer for the server.
						if(!sendNfc(sddata, 0, length))
						{
							DebugLog.error("", " nfc 发送错...");
							err_tip(-7,true);
							return identityCard;
						}
						do {
							if (lstTicks < SystemClock.uptimeMillis()) {
								DebugLog.info("", " she 数据超时...");
								err_tip(-7,true);
								state = 5;
								return identityCard;
							}
							// Polls once a second; 1 means ResponseParser has filled identityCard,
							// and the loop also ends when another thread sets state 5, returning
							// the card as it stands.
							if (nfcStatus == 0) {
								SystemClock.sleep(1000);
							}
							else if(nfcStatus == 1)
							{
								state = 5;
								return identityCard;
							}
							else {
								DebugLog.info("", " nfc 状态出错...");
								state = 5;
								return identityCard;
							}
						} while (state != 5);
						return identityCard;
					} catch (Exception e) {
						DebugLog.error("", " nfc 异常超时...");
						e.printStackTrace();
						err_tip(-7,true);
						return identityCard;
					}
				}
				// Reached only when state is 3, which starts a new outer pass with a fresh
				// reservation.
				continue outer;
			}
			while(true);
			// The inner loop breaks only on the deadline or when reservation attempts run out.
			DebugLog.info("", "预占交互中,数据超时...");
			err_tip(-7,true);
			return identityCard;
		} 
		while(true);
		
		// Reached when the outer check breaks; -7 is recorded only if the deadline has passed.
		if (lstTicks < SystemClock.uptimeMillis()) {
			DebugLog.info("", "总次数或者时间超时...");
			err_tip(-7,true);
		}
		return identityCard;
	}

	/**
	 * 返回读到的身份证信息
	 * 
	 * @return IdentityCardZ
	 */
	public IdentityCardZ getIdentityCard() {
		return this.identityCard;
	}

	public void setIdentityCard(IdentityCardZ card) {
		this.identityCard = card;
	}

	/**
	 * 设置服务器地址对象
	 * 
	 * @param host
	 *            主机地址
	 * @param port
	 *            端口
	 */
	public void setTheServer(String host, int port) {
		this.serverHost = host;
		this.serverPort = port;
		connection = new SocketClient(this);
		connection.setHandler(handler);
		
	}
	
	/**
	 * 设置服务器地址等验证参数
	 * @param host 服务地址
	 * @param port 服务端口
	 * @param key 授权值
	 * @param slot 服务器标志位
	 */
	public void setTheServer(String host, int port,String key,int slot)
	{
		this.authKey = key;
		this.authSlot = slot;
		setTheServer(host, port);
	}

	final void handle_progress(int progress_new)
	{//进度显示函数,使用前端GUI的message队列显示
		// Progress only rises and never changes after state 5: at 15, a call with 8 is ignored;
		// without a handler, progress stays 0, so ResponseParser always picks -12 for a
		// message-less failure.
		if(progress < progress_new && state != 5)
		{
			if(handler != null)
			{
					Message msg = handler.obtainMessage();
					// Receivers recognise progress messages by what = -10000, with the percentage
					// in arg1.
					msg.what = -10000;
					msg.arg1 = progress_new;
					handler.sendMessage(msg);				
					progress = progress_new;
			}
		}
	}
	

	/**
	 * 发送函数,把服务器下发的数据透传给nfc卡,卡的回应打包后发回服务器
	 */
	final boolean sendNfc(byte[] input, int offset, int length) throws IOException {
		// Fixed 2048-byte buffers hold the decoded command and the card's answer; the one-element
		// arrays carry their lengths back from the callees.
		byte[] subCmd = new byte[2048];
		int[] subLen = new int[1];
		byte[] sendLet = new byte[2048];
		int[] recLen = new int[1];
		//解包获得data(subCmd)和数据包长度(subLen)
		int status = codec.decodePacket(input, length, subCmd, subLen);
		// A nonzero decode status rejects the frame before any card exchange.
		if(status!=0)
		{
			return false;
		}
		// Byte 1 is the frame type: 2 relays a server command to the card, and 5 is the read
		// request built in readCardWithIntent.
		if(input[1] != 0x02 && input[1] != 0x05)
		{
			DebugLog.error("nfcpro","数据发送方向不正确");
			return false;
		}
		switch (input[1]) {
		case 0x02://透传到卡
		{
			// The command arrives XOR-masked with the low byte of its length and is unmasked in
			// place; each answer is masked the same way with its own length before encoding.
			unpackmsg(subCmd, subLen[0]);
			byte[] subdat = new byte[subLen[0]];
			for (int i = 0; i < subLen[0]; i++) {
				subdat[i] = subCmd[i];
			}
			DebugLog.error("nfcpro","nfc透传为 :");
			HexUtil.logHex(subdat,subLen[0], "nfcpro", 'e');
			// Byte 2 selects the card operation, and its code is reused in the reply header,
			// except that 7 is answered as 4 and 6 as 5; 2 and 9 both start a session.
			if(input[2]==0x01)
			{
				// transceiveLogged returns no status, so status keeps the 0 from decoding and this
				// branch cannot fail on status.
				protocol.transceiveLogged(subdat, sendLet, recLen);
				packmsg(sendLet, recLen[0]);
				sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x01, sendLet, recLen[0], sendBuffer);
			}
			else if(input[2]==0x02)
			{
				status =  protocol.initSession(sendLet, recLen);
				packmsg(sendLet, recLen[0]);
				sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x02, sendLet, recLen[0], sendBuffer);
			}
			//发指令
			else if(input[2]>=0x04&&input[2]<=0x07)
			{
				if(input[2]==0x04||input[2]==0x07)
				{
					status = protocol.transceiveFramed(subdat, sendLet, recLen);
					packmsg(sendLet, recLen[0]);
					sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x04, sendLet, recLen[0], sendBuffer);
				}
				else if(input[2]==0x05||input[2]==0x06)
				{
					status = protocol.transceiveFramedExt(subdat, sendLet, recLen);
					packmsg(sendLet, recLen[0]);
					sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x05, sendLet, recLen[0], sendBuffer);
				}
			}
			else if(input[2]==0x08)
			{
				status = protocol.endSession(sendLet, recLen);
				packmsg(sendLet, recLen[0]);
				sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x08, sendLet, recLen[0], sendBuffer);
			}
			else if(input[2]==0x09)
			{
				status = protocol.initSession(sendLet, recLen);
				packmsg(sendLet, recLen[0]);
				sendLength = codec.encodeFrame((byte) 0x01, (byte) 0x09, sendLet, recLen[0], sendBuffer);
			}
			break;
		}
		case 0x05://预占
		{
			// Only command 1 starts a card session; its answer goes out as type 6 command 1 unless
			// initSession returned -1.
			if(input[2]==0x01)
			{
				status = protocol.initSession(sendLet, recLen);
			}
			if(status!= -1)
			{
				sendLength = codec.encodeFrame((byte) 0x06, (byte) 0x01, sendLet, recLen[0], sendBuffer);
			}
			break;
		}
		default:
			return false;
		}
		// A -1 from the card or a closed session returns false and nothing is sent back; otherwise
		// the encoded answer is sent on a new thread.
		if(status == -1 || state == 5)
		{
			return false;
		}
		deal_nfc_out();
		return true;
	}
	
	/** 待发送给服务器的卡的回应
	 */
	int sendLength = 0;
	/**
	 * sendNfc fills sendLength and sendBuffer just before starting NfcResponseTask, and the next
	 * sendNfc call overwrites them.
	 */
	byte[] sendBuffer = new byte[4096];
	int recvLength = 0;
	byte[] recvBuffer = new byte[4096];
	/**
	 * 在新线程中把卡的回应发送给服务器
	 */
	void deal_nfc_out() {
		new Thread(new NfcResponseTask(this)).start();
	}

	final String formatBirth(String ymd)
	{
		try {
			// An eight-digit yyyyMMdd string becomes year, month and day with the 年, 月 and 日
			// suffixes; unparseable input is returned unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
			Date d = sdf.parse(ymd);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日",Locale.CHINA);
			ymd = sdf1.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ymd;
	}
	final String formatPeriod(String period)
	{
		String rs0,rs1;
		try {
			// Splits at the first '-': the start is reformatted from yyyyMMdd to yyyy.MM.dd, an
			// end containing 长期 stays as that word, and any other end is reformatted the same way;
			// a parse failure returns the original string.
			int index = period.indexOf("-");
			rs0 = period.substring(0, index);
			rs1 = period.substring(index+1);
			SimpleDateFormat sdf0= new SimpleDateFormat("yyyyMMdd",Locale.CHINA); //输入的日期格式
			SimpleDateFormat sdf1= new SimpleDateFormat("yyyy.MM.dd",Locale.CHINA); //输出的日期格式
			Date today0 = sdf0.parse(rs0);
			String s0 =  sdf1.format(today0);
			if(rs1.contains("长期"))
			{
				s0 = s0+"-长期";
			}
			else
			{
				Date today1 = sdf0.parse(rs1);
				String s1 =  sdf1.format(today1);
				s0= s0+"-"+s1;
			}
			return s0;
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return period;
	}

	/**
	 * 用长度的低8位对数据逐字节异或
	 * @param data
	 * @param datalen
	 */
	public void unpackmsg(byte[] data , int datalen)
	{
		// Example: datalen 3 gives key 0x03, so 0x41 becomes 0x42; datalen 258 gives key 0x02.
		// Since packmsg is identical, applying either twice with the same length restores the
		// data.
		byte tmp = (byte) (datalen & 0xFF);
		tmp^=0x00;
		for(int i=0; i<datalen; i++)
		{
			data[i]^=tmp;
		}
	}
	/**
	 * 用长度的低8位对数据逐字节异或
	 * @param data
	 * @param datalen
	 */
	public void packmsg(byte[] data , int datalen)
	{
		// Applied to each card answer before encoding, keyed by that answer's length.
		byte tmp = (byte) (datalen & 0xFF);
		tmp^=0x00;
		for(int i=0; i<datalen; i++)
		{
			data[i]^=tmp;
		}
	}
	/**
	 * 从intent中取出tag,支持NfcB时建立连接
	 * @param intent
	 * @return
	 */
	public boolean isNFC(Intent intent)
	{
		boolean ok = false;
		// Only tag-discovered intents are handled; a tag without NfcB or a failed connect returns
		// false and leaves protocol as it was.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			String[] techList = tag.getTechList();
			List<String> filter = new ArrayList<String>();
			for (String tech : techList) {
				filter.add(tech);
			}
			if (filter.contains("android.nfc.tech.NfcB")) {
				nfcB = NfcB.get(tag);
				try {
					nfcB.connect();
					if (nfcB.isConnected()) {
						protocol = new NfcBReader(nfcB);
						ok = true;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ok;
	}
	public boolean isNFC(Tag tag)
	{
		
		// Same as the intent version but without an action check, for tags delivered directly, as
		// in reader mode.
		boolean ok = false;
		
		// 取得tag所支持的技术
		String[] techList = tag.getTechList();
		// 把技术放到list
		List<String> filter = new ArrayList<String>();
		for (String tech : techList) {
			filter.add(tech);
		}
		
		// 检查是否支持B标签
		if (filter.contains("android.nfc.tech.NfcB")) {
			// 初始化NfcB
			nfcB = NfcB.get(tag);
			// 判断NfcB连接
			try {
				nfcB.connect();
				if (nfcB.isConnected()) {
					protocol = new NfcBReader(nfcB);
					ok = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ok;
	
	}
	public byte[] getImage()
	{
		// Returns null; the photo is stored in the identity card's avatar instead.
		return null;
	}
	public short[] getImagelen()
	{
		return null;
	}
}
