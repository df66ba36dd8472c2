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

	public PbocService(PosEmvCoreManager kernel, Looper looper) {
		emv = kernel;
		handler = new ServiceHandler(this, looper);
	}

	/** 开始读卡：选第一个应用 */
	void start() {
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
			return "交易失败(" + code + ")";
		}
	}

	/** 从 logIndex 起读交易日志，直到内核没有更多记录 */
	List readLogRecords() {
		List<String> records = new ArrayList<String>();
		byte[] rec;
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
			if (tag > 0xFF)
				out.write(tag >> 8);
			out.write(tag);
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		app.fieldTable[55].data = out.toByteArray();
		app.fieldTable[55].length = app.fieldTable[55].data.length;
	}

	byte[] getFieldBytes() {
		PbocApp.Field f = app.fieldTable[55];
		byte[] b = new byte[f.length];
		System.arraycopy(f.data, 0, b, 0, f.length);
		return b;
	}
}
