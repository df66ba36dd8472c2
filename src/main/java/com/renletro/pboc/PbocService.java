/*
 * Runs a PBOC/EMV transaction on a ServiceHandler bound to the given Looper. The public methods
 * only set state and post message codes. start, cancel, readLogRecords and prepareOnline do the
 * work against the static kernel and the shared PbocApp. Callers call setTransaction before
 * startTransaction, then reply to dispatcher codes 5, 6 and 7 with confirmCard, pinEntered and
 * onlineResponse.
 */
package com.renletro.pboc;

import android.os.Looper;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosTermInfo;
import com.renletro.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PBOC/EMV 交易服务：在给定 Looper 上由 ServiceHandler 逐条消息推进流程（1 开始 … 9999 结束），
 * 结果经 MessageDispatcher 交给调用方。
 */
public class PbocService {
	/**
	 * Static, so all PbocService instances share one PbocApp and the kernel passed to the latest
	 * constructor.
	 */
	static PbocApp app = new PbocApp();
	static PosEmvCoreManager emv;

	final ServiceHandler handler;
	int selectedApp;
	int selectType;
	boolean appSelected;
	PosTermInfo termInfo = new PosTermInfo();
	int cvmIndex;
	int[] cvmList = new int[16];
	int pinTryFlag;
	int state;
	android.content.Intent responseIntent;
	int onlineResult;
	int logIndex;

	/** 55 域取的标签 */
	private static final int[] FIELD55_TAGS = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
			0x82, 0x9F1A, 0x9F03, 0x9F33 };

	/** context 供流程中的提示（Toast）使用 */
	public PbocService(android.content.Context context, PosEmvCoreManager kernel, Looper looper) {
		com.renletro.util.AppContext.getInstance().context = context;
		emv = kernel;
		handler = new ServiceHandler(this, looper);
	}

	/** 调用方：设当前交易，state 为交易类型（280 查余额、281 查明细 …），amount 为以分计的金额 */
	public void setTransaction(int state, String amount) { app.currTran = new Transaction(state, amount); }

	/** 开始交易（消息 1） */
	public void startTransaction() { handler.sendEmptyMessage(1); }

	/** 收到卡数据（5）后：继续卡片认证（消息 5） */
	public void confirmCard() { handler.sendEmptyMessage(5); }

	/** 收到输密码请求（6）后：密码已输入，继续持卡人验证（消息 11） */
	public void pinEntered() { handler.sendEmptyMessage(11); }

	/** 收到联机请求（7）后：交回发卡行应答（RSP_CODE、ARPC、SCRIPT），联机后处理（消息 9000） */
	public void onlineResponse(android.content.Intent response) { responseIntent = response; handler.sendEmptyMessage(9000); }

	/** 取消交易（消息 102），结果为 8/516 */
	public void cancelTransaction() { handler.sendEmptyMessage(102); }

	/** 开始读卡：选第一个应用 */
	void start() {
		// Always starts from application index 0, then hands over to message 2.
		selectedApp = 0;
		appSelected = true;
		state = 1;
		handler.sendEmptyMessage(2);
	}

	void cancel() {
		appSelected = false;
		state = 0;
		app.currTran.setErrorMsg(errorMessage(-2));
		app.currTran.setErrorCode(-2);
		// Records error -2 on the current transaction before the caller hears about it.
		MessageDispatcher.getInstance().send(8, 516, new android.content.Intent());
	}

	String errorMessage(int code) {
		switch (code) {
		case 0:
			return "批准";
		case -2:
			return "交易取消";
		case -5:
			return "IC卡交互异常";
		case -11:
			return "交易拒绝";
		case -31:
			return "联机处理";
		default:
			// Unlisted codes keep their number; for example, -7 gives 交易失败(-7).
			return "交易失败(" + code + ")";
		}
	}

	/** 从 logIndex 起读交易日志，直到内核没有更多记录 */
	List readLogRecords() {
		List<String> records = new ArrayList<String>();
		byte[] rec;
		// Reads indices logIndex, logIndex+1 and onward until the kernel returns null. The loop
		// has no bound of its own.
		for (int i = logIndex; (rec = emv.EmvReadLogRecord(i)) != null; i++)
			records.add(HexUtil.toHex(rec, rec.length));
		return records;
	}

	/** 按 TLV 组 55 域 */
	void prepareOnline() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : FIELD55_TAGS) {
			byte[] v = emv.EmvGetTlvData(tag);
			if (v == null)
				continue;
			// Two-byte tags are written high byte first, so 0x9F26 becomes 9F 26, while 0x95 stays
			// one byte.
			if (tag > 0xFF)
				out.write(tag >> 8);
			out.write(tag);
			// The length goes out as one byte, before the value bytes.
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		app.fieldTable[55].data = out.toByteArray();
		app.fieldTable[55].length = app.fieldTable[55].data.length;
	}

	/**
	 * Copies exactly length bytes of field 55, so it returns what the last prepareOnline built.
	 */
	byte[] getFieldBytes() {
		PbocApp.Field f = app.fieldTable[55];
		byte[] b = new byte[f.length];
		System.arraycopy(f.data, 0, b, 0, f.length);
		return b;
	}
}
