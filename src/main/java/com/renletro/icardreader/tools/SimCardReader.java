/*
 * Sends hex command strings to a card through an ISimCardReader and checks the status words at the
 * end of the hex replies. Every exchange passes through TransmitCard, which logs the command and
 * reply and turns any failure into null. The read methods chain select and read commands and put
 * the nibble-swapped data back into reading order. The write methods (insertCard, writeIMSI,
 * writeMSGNumber, writeMobileCard) send update commands, and the first three then read the files
 * back to verify them. Each command acts on the card's current selection, so the commands of a
 * sequence must be sent in order, and most sequences start again from the same first select
 * command. Results are codes such as "0", "1", "-1" or "cardSN||reply||message" that name the step
 * which failed.
 */
package com.renletro.icardreader.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.renletro.util.HexUtil;
import com.renletro.bytes.IntCodec;
import com.renletro.reader.ReaderLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class SimCardReader {
	public static final int MESSAGE_STATE_CHANGE = 1;
	private static final String TAG = SimCardReader.class.getSimpleName();

	/**
	 * Card connection for every exchange: TransmitCard sends through it, and queryPhoneNumberTem
	 * powers the card off through it after a successful read.
	 */
	ISimCardReader reader;

	/**
	 * Only stores the reader; no card exchange happens until a method is called.
	 */
	@SuppressLint("HandlerLeak")
	public SimCardReader(ISimCardReader pReader) {
		reader = pReader;
	}

	Activity app;

	/**
	 * Sends one command given as hex text and returns the reply as hex text, or null when the
	 * reader returns null or throws; an exception is printed, not rethrown. The command is
	 * upper-cased first, so callers may pass lower-case hex, as writeMobileCard does. A null apdu
	 * fails at toUpperCase, before the try block.
	 */
	private String TransmitCard(String apdu) {

		String result = null;
		apdu = apdu.toUpperCase();
		Log.e(TAG, "apdu:" + apdu);
		ReaderLog.writeLog("apdu:" + apdu);
		byte[] apduBytes = HexUtil.hexToBytes(apdu);
		byte[] tmp = null;
		try {
			tmp = reader.transmitCard(apduBytes);
			if (tmp == null) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		// The status word is the last four characters of this string, so a reply is twice its data
		// byte count plus four characters long, which is what most length checks test.
		result = HexUtil.toHex(tmp, tmp.length);
		Log.e(TAG, "result:" + result);
		ReaderLog.writeLog("result:" + result);

		return result;
	}

	/**
	 * Needs at least 20 decimal digits: the digits at 0-7 and 8-15 are summed, and the sum modulo
	 * 1208 must equal the digits at 16-19. For "00001210000000000002", 1210 % 1208 = 2 matches the
	 * last field, so the result is true. Short, null or non-numeric input is caught and gives
	 * false.
	 */
	private boolean checkSN(String sn) {
		boolean bln = false;
		try {
			int sn1 = Integer.parseInt(sn.substring(0, 8));
			int sn2 = Integer.parseInt(sn.substring(8, 16));
			int sn3 = Integer.parseInt(sn.substring(16, 20));

			if ((sn1 + sn2) % 1208 == sn3) {
				bln = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bln;
	}

	/**
	 * Swaps each pair of characters to undo the card's nibble order, so "214365" becomes "123456".
	 * The input must have even length, or the final charAt(i + 1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String dealCardNum(String sb) {
		String cardNum = "";
		for (int i = 0; i < sb.length(); i++) {
			if (i % 2 == 0) {
				cardNum += sb.charAt(i + 1);
			} else {
				cardNum += sb.charAt(i - 1);
			}
		}
		return cardNum;
	}

	/**
	 * Prefixes "801986", pads with "F" and swaps each pair: "12345678901" gives
	 * "80198612345678901F" and then "0891682143658709F1".
	 */
	private String dealMSGNumber(String phoneNum) {
		String sim = "801986" + phoneNum + "F";
		// Integer division means an odd-length sim loses its final character from the output.
		int length = sim.length() / 2;
		String number = "";
		for (int i = 0; i < length; i++) {
			number += sim.substring(1, 2) + sim.substring(0, 1);
			sim = sim.substring(2);
		}
		// writeMSGNumber builds the same layout inline; doMSGNumber compares everything after the
		// first 10 characters of such a command with the card's read-back.
		String msg = ("A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ number + "FFFFFFFFFFFF");

		return msg;
	}

	/**
	 * Parses hex TLV text into {tag, length text, value} triples in order, one level deep; values
	 * that hold nested TLVs stay as text. Null or odd-length input, non-hex digits and fields that
	 * run past the end all end in RuntimeException.
	 */
	public static List decodingTLVToList(String tlv) {
		Log.i(TAG, tlv);
		int i = 0;
		if (tlv == null || tlv.length() % 2 != 0) {
			throw new RuntimeException("Invalid tlv, null or odd length");
		}
		List<String[]> list = new ArrayList();

		while (i < tlv.length()) {
			try {
				String tag = tlv.substring(i, (i += 2));
				int n = Integer.parseInt(tag, 16);
				// All five low bits set marks a two-byte tag. For "5F2403251231", 0x5F & 0x1F =
				// 31, so the tag is "5F24", the length is 3 and the value is "251231".
				if ((n & 0x1f) == 31) {
					tag += tlv.substring(i, (i += 2));
				}

				String len = tlv.substring(i, (i += 2));
				n = Integer.parseInt(len, 16);
				// A first length byte above 128 counts the length bytes that follow: "8190" gives
				// 129 - 128 = 1, then "90" is read as 144 value bytes. len keeps that final field,
				// not the leading byte.
				if (n > 128) {
					n = n - 128;
					len = tlv.substring(i, (i += 2 * n));
					n = Integer.parseInt(len, 16);
				}

				// Each byte is two hex characters, hence 2 * n; a value running past the end
				// raises IndexOutOfBoundsException, which is wrapped below.
				String value = tlv.substring(i, (i += 2 * n));
				System.out.println("tag:" + tag + " len:" + len + " value:"
						+ value);
				list.add(new String[] { tag, len, value });
			} catch (NumberFormatException e) {
				throw new RuntimeException("Error parsing number", e);
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException("Error processing field", e);
			}
		}
		return list;
	}

	/**
	 * Same parsing as decodingTLVToList, but keeps only tag to value; when a tag repeats, put
	 * keeps the last value.
	 */
	public static Map decodingTLVToMap(String tlv) {
		Log.i(TAG, tlv);
		int i = 0;
		if (tlv == null || tlv.length() % 2 != 0) {
			throw new RuntimeException("Invalid tlv, null or odd length");
		}
		Map<String, String> maps = new HashMap<String, String>();

		while (i < tlv.length()) {
			try {
				String tag = tlv.substring(i, (i += 2));
				int n = Integer.parseInt(tag, 16);
				if ((n & 0x1f) == 31) {
					tag += tlv.substring(i, (i += 2));
				}

				String len = tlv.substring(i, (i += 2));
				n = Integer.parseInt(len, 16);
				if (n > 128) {
					n = n - 128;
					len = tlv.substring(i, (i += 2 * n));
					n = Integer.parseInt(len, 16);
				}

				String value = tlv.substring(i, (i += 2 * n));
				System.out.println("tag:" + tag + " len:" + len + " value:"
						+ value);
				maps.put(tag, value);
			} catch (NumberFormatException e) {
				throw new RuntimeException("Error parsing number", e);
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException("Error processing field", e);
			}
		}
		return maps;
	}

	/**
	 * Returns "0" on success, or transmitCardError's cardSN||reply||message at the first failed
	 * step. The steps run in this order: card number check, script, IMSI write, then, if a phone
	 * number is given, the phone write and read-back checks of both IMSI copies, the
	 * message-center record and the phone record.
	 */
	private String insertCardTem(String script, String cardSN, String mccmnc,
			String phoneNumber) {

		String cmdA0A40000023F00 = "A0A40000023F00";
		String cmdA0A40000027F10 = "A0A40000027F10";
		String cmdA0A40000027F20 = "A0A40000027F20";
		String cmdA0A40000026F40 = "A0A40000026F40";
		String cmdA0A40000026F07 = "A0A40000026F07";
		String cmdA0A40000026F42 = "A0A40000026F42";
		String cmdA0A40000023F002 = "A0A40000023F00";
		String cmdFF00to0F20 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
		String cmdA0B2010428 = "A0B2010428";

		String result = "";
		String temCmd = "";

		// 1、先读卡号

		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022FE2");
		// A 10-byte read gives 20 data characters plus the 4-character status, hence the
		// 24-character check.
		String src = TransmitCard("A0B000000A");
		if (src == null || src.length() != 24) {
			result = transmitCardError(cardSN, src, "读卡失败");
			return result;
		}
		if (!src.endsWith("9000")) {
			result = transmitCardError(cardSN, src, "读卡失败");
			return result;
		}
		// The stored number is nibble-swapped, so it is reordered before the case-insensitive
		// comparison with cardSN.
		src = src.substring(0, 20);
		src = dealCardNum(src);

		System.out.println(src);
		if (!src.equalsIgnoreCase(cardSN)) {
			// 2、判断卡号
			result = transmitCardError(cardSN, "-2", "白卡已更换,请重新读卡");
			return result;
		}
		// 3、插卡脚本
		String[] split = script.split("!");
		for (int i = 1; i < split.length; i++) {
			String step = split[i];
			int idx = step.indexOf(",,");
			if (-1 == idx) {
				result = transmitCardError(cardSN, "-1", "写卡脚本格式解析返回字符错误！");
				return result;
			}
			String right = step.substring(idx + 2).replace(" ", "");
			String left = step.substring(0, idx);
			idx = left.indexOf(",");
			if (-1 == idx) {
				result = transmitCardError(cardSN, "-1", "写卡脚本格式解析脚本命令错误！");
				return result;
			}
			// After the loop, temCmd keeps the last script command; step 7 needs it to be the
			// 90-character record update.
			temCmd = left.substring(0, idx);
			String cmdResult = TransmitCard(temCmd);
			// "9FXX" accepts any reply whose first two characters are 9F; every other expected
			// value must match the whole reply.
			if (right.equalsIgnoreCase("9FXX")) {
				// 前置判断
				if (!cmdResult.toUpperCase().startsWith("9F")) {
					result = transmitCardError(cardSN, cmdResult, "执行脚本指令["
							+ temCmd + "]错误出错");
					return result;
				}
			}

			else {// 最后指令判断
				if (!cmdResult.equalsIgnoreCase(right)) {
					result = transmitCardError(cardSN, cmdResult, "执行脚本指令["
							+ temCmd + "]错误出错");
					return result;
				}
			}

		}

		// 4、加入IMSI

		String imsi = "809" + mccmnc;
		// "809" is prefixed and each pair swapped: mccmnc "123456789012345" gives
		// "809123456789012345" and number "081932547698103254". A 15-digit value yields the 18
		// characters that the read-back checks compare, and the same number is sent twice in one
		// command.
		int length = imsi.length() / 2;
		String number = "";
		for (int i = 0; i < length; i++) {
			number += imsi.substring(1, 2) + imsi.substring(0, 1);
			imsi = imsi.substring(2);
		}
		String cmd_imsi = "A0F4000012" + number + number;
		String cmdResult = TransmitCard(cmd_imsi);

		if (!cmdResult.equalsIgnoreCase("9000")) {
			result = transmitCardError(cardSN, cmdResult, "加入IMIS失败");
			return result;

		}

		// An empty phone number ends the job here with "0"; a null one passes this test and is
		// rejected by the length check below.
		if ("".equals(phoneNumber)) {
			return "0";
		}
		// 5、写入手机号码
		// 5.1
		String read1 = TransmitCard(cmdA0A40000023F00);
		if (!read1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, read1, "");
			return result;
		}
		// 5.2
		String read2 = TransmitCard(cmdA0A40000027F10);
		if (!read2.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, read2, "");
			return result;
		}
		// 5.3
		String read3 = TransmitCard(cmdA0A40000026F40);
		if (!read3.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, read3, "");
			return result;
		}

		// 5.4填充号码
		String cmdFF = cmdFF00to0F20;
		// Only exactly 11 characters are accepted; the appended "F" makes 6 pairs to swap, so
		// "12345678901F" becomes "2143658709F1".
		if (phoneNumber == null || phoneNumber.length() != 11) {
			result = transmitCardError(cardSN, "-3", "手机号码错误");

			return result;
		}
		phoneNumber += "F";
		for (int i = 0; i < phoneNumber.length() - 1; i += 2) {
			cmdFF = cmdFF + phoneNumber.substring(i + 1, i + 1 + 1)
					+ phoneNumber.substring(i, i + 1);
		}
		// Step 8 compares cmdFF with the record's 56 data characters, so the fixed head, the 12
		// swapped digits and these 10 F's must total 56.
		cmdFF += "FFFFFFFFFF";

		// 写入
		String cmdA0DC01041C = "A0DC01041C" + cmdFF;
		String setResult = TransmitCard(cmdA0DC01041C);
		if (!setResult.equalsIgnoreCase("9000")) {

			result = transmitCardError(cardSN, setResult, "写入手机号码出错");
			return result;
		}
		// 5.5 校验IMSI

		String r1 = TransmitCard(cmdA0A40000023F00);
		if (!r1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r1, "");
			return result;
		}
		String r2 = TransmitCard(cmdA0A40000027F20);
		if (!r2.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2, "");
			return result;
		}
		String r3 = TransmitCard(cmdA0A40000026F07);
		if (!r3.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r3, "");
			return result;
		}
		String cmdA0B0000009 = "A0B0000009";
		String r4 = TransmitCard(cmdA0B0000009);
		// 9 data bytes give 18 characters plus the status, 22 in all; the first 18 must equal the
		// swapped number written above.
		if (r4.length() != 22) {
			result = transmitCardError(cardSN, r4, "");
			return result;
		}
		String r5 = r4.substring(0, 18);
		String postScript = r4.substring(18, 22);
		if (!"9000".equalsIgnoreCase(postScript)) {
			result = transmitCardError(cardSN, r4, "验证IMSI失败");
			return result;
		}
		if (!number.equalsIgnoreCase(r5)) {
			result = transmitCardError(cardSN, r4, "验证IMSI失败");
			return result;
		}

		// 6、在7FF0下再次校验IMSI

		String r1_1 = TransmitCard(cmdA0A40000023F002);
		if (!r1_1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r1_1, "");
			return result;
		}

		String cmdA0A40000027FF0 = "A0A40000027FF0";
		String r2_2 = TransmitCard(cmdA0A40000027FF0);
		if (!r2_2.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2_2, "");
			return result;
		}

		String r2_3 = TransmitCard(cmdA0A40000026F07);
		if (!r2_3.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2_3, "");
			return result;
		}

		String cmdA0B0000009_1 = "A0B0000009";
		String r2_4 = TransmitCard(cmdA0B0000009_1);
		if (r2_4.length() != 22) {
			result = transmitCardError(cardSN, r2_4, "");
			return result;
		}
		String r2_5 = r2_4.substring(0, 18);
		String postScript2 = r2_4.substring(18, 22);

		if (!"9000".equalsIgnoreCase(postScript2)) {
			result = transmitCardError(cardSN, r4, "验证IMSI失败");
			return result;
		}
		if (!number.equalsIgnoreCase(r2_5)) {
			result = transmitCardError(cardSN, r4, "验证IMSI失败");
			return result;
		}

		// 7、校验短信中心号码

		String r2_1 = TransmitCard(cmdA0A40000023F00);
		if (!r2_1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2_1, "");
			return result;
		}

		String r2_2_1 = TransmitCard(cmdA0A40000027F10);
		if (!r2_2_1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2_2_1, "");
			return result;
		}
		String r2_3_1 = TransmitCard(cmdA0A40000026F42);
		if (!r2_3_1.toUpperCase().startsWith("9F")) {
			result = transmitCardError(cardSN, r2_3_1, "");
			return result;
		}
		String r2_4_1 = TransmitCard(cmdA0B2010428);
		String prev = "";
		String postScript3 = "";

		// temCmd is the last script command. Its characters after the 10-character head must equal
		// the 80 data characters of the 84-character read-back. A last command of any other length
		// fails with 短信中心号码写入失败.
		if (temCmd != null && temCmd.length() == 90) {
			String subCmdA0DC010428 = temCmd.substring(10, 90);
			prev = subCmdA0DC010428.toUpperCase();

			if (r2_4_1.length() != 84) {
				result = transmitCardError(cardSN, r2_4_1, "验证短信中心号码失败");
				return result;
			}
			String readBack = r2_4_1.substring(0, 80).toUpperCase();
			postScript3 = r2_4_1.substring(80, 84);

			if (!"9000".equalsIgnoreCase(postScript3)) {
				result = transmitCardError(cardSN, r2_4_1, "验证短信中心号码失败");
				return result;
			}
			if (!prev.equalsIgnoreCase(readBack)) {
				result = transmitCardError(cardSN, r2_4_1, "验证短信中心号码失败");
				return result;
			}

			// 8、校验手机号码

			String a2_1 = TransmitCard(cmdA0A40000023F00);
			if (!a2_1.toUpperCase().startsWith("9F")) {
				result = transmitCardError(cardSN, a2_1, "");
				return result;
			}
			String a2_2 = TransmitCard(cmdA0A40000027F10);
			if (!a2_2.toUpperCase().startsWith("9F")) {
				result = transmitCardError(cardSN, a2_2, "");
				return result;
			}
			String a2_3 = TransmitCard(cmdA0A40000026F40);
			if (!a2_3.toUpperCase().startsWith("9F")) {
				result = transmitCardError(cardSN, a2_3, "");
				return result;
			}
			String a2_4 = TransmitCard("A0B201041C");
			if (a2_4 == null || a2_4.length() < 60) {
				result = transmitCardError(cardSN, a2_4, "电话号码校验失败");
				return result;
			}
			String prev_a2_4 = a2_4.substring(0, 56).toUpperCase();
			// Only characters 56 to 60 are taken as the status; replies longer than 60 pass the
			// length test, and their extra characters are ignored.
			String post_a2_4 = a2_4.substring(56, 60);
			if (!"9000".equalsIgnoreCase(post_a2_4)) {
				result = transmitCardError(cardSN, a2_4, "电话号码校验失败");
				return result;
			}

			if (!cmdFF.equalsIgnoreCase(prev_a2_4)) {
				result = transmitCardError(cardSN, a2_4, "电话号码校验失败");
				return result;
			}
		} else {

			result = transmitCardError(cardSN, "-2", "短信中心号码写入失败");
			return result;
		}

		return "0";
	}

	/**
	 * Runs the five commands in order and returns false at the first reply that is null, or that
	 * neither equals 9000 nor starts with 9F; it returns true only when all five pass.
	 */
	private boolean is3GCard() {
		boolean result = false;
		String[] cmds = { "A0A40000023F00", // 进入目录MF
				"A0A40000027FF0", // 进入目录7FF0
				"A0C0000016", // 取应答
				"A0A40000026F07", // 进入文件6F07
				"A0B0000009" // 读取二进制
		};
		for (int i = 0; i < cmds.length; i++) {
			String cmdResult = TransmitCard(cmds[i]);
			System.out.println(cmdResult);
			if( cmdResult != null && (cmdResult.equalsIgnoreCase("9000")
					|| cmdResult.toUpperCase().startsWith("9F"))){
				
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns "0" only when both IMSI copies, under 7F20 and under 7FF0, read back as 18 F
	 * characters with status 9000; any other outcome gives "-1". Replies to the select commands
	 * are not checked; only the two reads decide.
	 */
	private String queryImsiTem() {
		String cmdA0A40000023F00 = "A0A40000023F00";
		String cmdA0A40000027F20 = "A0A40000027F20";
		String cmdA0A40000026F07 = "A0A40000026F07";
		String cmdA0B0000009 = "A0B0000009";
		String result = "";

		// 1、7F20下的IMSI必须为空
		TransmitCard(cmdA0A40000023F00);
		TransmitCard(cmdA0A40000027F20);
		TransmitCard(cmdA0A40000026F07);
		String r4 = TransmitCard(cmdA0B0000009);
		if (r4 == null || r4.length() != 22) {
			result = "-1";
			return result;
		}
		String r5 = r4.substring(0, 18);
		String postScript = r4.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(r5)) {
			result = "-1";
			return result;
		}
		if (!"9000".equalsIgnoreCase(postScript)) {
			result = "-1";
			return result;
		}

		// 2、7FF0下的IMSI也必须为空
		TransmitCard(cmdA0A40000023F00);

		String cmd21F0 = "A0A40000027FF0";
		TransmitCard(cmd21F0);

		String cmdA0C0000016 = "A0C0000016";
		// Sent between selecting 7FF0 and 6F07; its reply is ignored, like those of the selects
		// around it.
		TransmitCard(cmdA0C0000016);
		TransmitCard(cmdA0A40000026F07);

		String cmdA0B0000009_1 = "A0B0000009";
		String r2_4 = TransmitCard(cmdA0B0000009_1);
		if (r2_4 == null || r2_4.length() != 22) {
			result = "-1";
			return result;
		}
		String r2_5 = r2_4.substring(0, 18);
		String postScript2 = r2_4.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(r2_5)) {
			result = "-1";
			return result;
		}
		if (!"9000".equalsIgnoreCase(postScript2)) {
			result = "-1";
			return result;
		}
		return "0";

	}

	/**
	 * Reads the phone-number record and returns its first 11 digits, or "-1" at any failed step;
	 * the card is powered off only on the success path.
	 */
	private String queryPhoneNumberTem() {
		String cmdA0A40000023F00 = "A0A40000023F00";
		String cmdA0A40000027F10 = "A0A40000027F10";
		String cmdA0A40000026F40 = "A0A40000026F40";
		String cmdA0B201041C = "A0B201041C";

		String a1_1 = TransmitCard(cmdA0A40000023F00);

		if (a1_1 == null || !a1_1.substring(0, 2).toUpperCase().equals("9F")) {
			return "-1";
		}
		String a1_2 = TransmitCard(cmdA0A40000027F10);
		if (a1_2 == null || !a1_2.substring(0, 2).toUpperCase().equals("9F")) {
			return "-1";
		}

		String a1_3 = TransmitCard(cmdA0A40000026F40);
		if (a1_3 == null || !a1_3.substring(0, 2).toUpperCase().equals("9F")) {
			return "-1";
		}

		String a2_4 = TransmitCard(cmdA0B201041C);
		if (a2_4 == null) {
			return "-1";
		}
		a2_4 = a2_4.trim();
		if (a2_4.length() < 60) {
			return "-1";
		}

		String post = a2_4.substring(56, 60);
		if (!post.equals("9000")) {
			return "-1";
		}

		// Characters 34 to 56 are the last 22 of the 56 data characters, matching the 12 swapped
		// digits and 10 F's that insertCardTem puts at the end of cmdFF. Swapping
		// "2143658709F1FFFFFFFFFF" gives "12345678901FFFFFFFFFFF", and 11 digits are kept. An
		// all-F result is rejected.
		String phoneNum = a2_4.substring(34, 56);
		StringBuilder tt = new StringBuilder();
		for (int i = 0; i < phoneNum.length(); i += 2) {
			tt.append(phoneNum.charAt(i + 1));
			tt.append(phoneNum.charAt(i));
		}
		phoneNum = tt.toString();
		String phone = phoneNum.substring(0, 11);
		if (phone.equals("FFFFFFFFFFF")) {
			return "-1";
		}
		/** 关闭电源 */
		reader.cardPowerOff();
		return phone;
	}

	/*
	 * 读卡号
	 */
	private String queryUsimNoTem() {
		// Returns the 20-character card number in reading order, using the same pair swap as
		// dealCardNum. A failed 10-byte read gives "-1", with its length or status logged.
		String result = "";
		String src = "";
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022FE2");
		src = TransmitCard("A0B000000A");
		if (src == null || src.length() != 24) {
			Log.e(TAG, "24 " + (src == null ? "null" : src.length()));
			result = "-1";
			return result;
		}
		String end = src.substring(20, 24);
		if (!end.equalsIgnoreCase("9000")) {
			Log.e(TAG, end);
			result = "-1";
			return result;
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < 20; i += 2) {
			buffer.append(src.substring(i + 1, i + 2));
			buffer.append(src.substring(i, i + 1));
		}
		return buffer.toString();
	}

	/*
	 * USIM卡卡号
	 */
	private String readCardNoTem() {
		// Both queries always run, IMSI first. A "-1" from queryImsi outranks the card number and
		// gives "-2"; otherwise the card number, or its own "-1", is returned.
		String mccmnc = queryImsi();
		String sn = queryUsimNo();
		if ("-1".equalsIgnoreCase(mccmnc)) {
			sn = "-2";
		} else {

			if ("-1".equalsIgnoreCase(sn)) {
				sn = "-1";
			}
		}
		return sn;
	}

	/**
	 * 拼接卡号、指令结果和错误原因，以"||"分隔
	 */
	private String transmitCardError(String snCard, String cmdResult,
			String exceptionCause) {
		String result = "";
		// transmitCardError("A1", "-2", "x") gives "A1||-2||x"; a null cmdResult becomes the text
		// "null".
		result = snCard + "||" + cmdResult + "||" + exceptionCause;
		return result;
	}

	/*
	 * 写卡校验IMSI
	 */
	public boolean doIMSI(String result) {
		// result is the 18-character swapped IMSI body, as writeIMSI passes in number. The copies
		// under 7F20 and 7FF0 are checked in turn with the same select, length, status and content
		// tests. The first failure logs its numbered step and returns false; true comes only after
		// all twelve checks pass.
		boolean blean = false;

		ReaderLog.writeLog("doIMSI");
		Log.d(TAG, "开始校验imsi");
		// A0A40000023F00
		String r1 = TransmitCard("A0A40000023F00");
		if (r1 == null || !r1.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第一步失败");
			return blean;
		}

		// A0A40000027F20
		String r2 = TransmitCard("A0A40000027F20");
		if (r2 == null || !r2.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第二步失败");
			return blean;
		}
		// A0A40000026F07
		String r3 = TransmitCard("A0A40000026F07");
		if (r3 == null || !r3.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第三步失败");
			return blean;
		}
		// A0B0000009
		String r4 = TransmitCard("A0B0000009");
		if (r4 == null || r4.length() != 22) {
			Log.e(TAG, "校验imsi第四步失败");
			return blean;
		}
		String r5 = r4.substring(0, 18);
		String postScript = r4.substring(18, 22);
		if (!"9000".equalsIgnoreCase(postScript)) {
			Log.e(TAG, "校验imsi第五步失败");
			return blean;
		}
		if (!result.equalsIgnoreCase(r5)) {
			Log.e(TAG, "校验imsi第六步失败");
			return blean;
		}
		// A0A40000023F00
		r1 = TransmitCard("A0A40000023F00");
		if (r1 == null || !r1.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第七步失败");
			return blean;
		}
		// A0A40000027FF0
		r2 = TransmitCard("A0A40000027FF0");
		if (r2 == null || !r2.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第八步失败");
			return blean;
		}
		// A0A40000026F07
		r3 = TransmitCard("A0A40000026F07");
		if (r3 == null || !r3.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验imsi第九步失败");
			return blean;
		}
		// A0B0000009
		r4 = TransmitCard("A0B0000009");
		if (r4 == null || r4.length() != 22) {
			Log.e(TAG, "校验imsi第十步失败");
			return blean;
		}
		r5 = r4.substring(0, 18);
		postScript = r4.substring(18, 22);
		if (!"9000".equalsIgnoreCase(postScript)) {
			Log.e(TAG, "校验imsi第十一步失败");
			return blean;
		}
		if (!result.equalsIgnoreCase(r5)) {
			Log.e(TAG, "校验imsi第十二步失败");
			return blean;
		}
		blean = true;
		return blean;

	}

	/**
	 * 校验短信中心号码
	 */
	public boolean doMSGNumber(String tag) {
		// tag is a full record-update command, such as the last command of writeMSGNumber's
		// script. It must be 90 characters, and its characters 10 to 90 must match the 80 data
		// characters of an 84-character record read. The read is sent before tag is checked, so a
		// bad tag still costs one card exchange.
		boolean blean = false;
		ReaderLog.writeLog("doMSGNumber");

		String r2_1 = TransmitCard("A0A40000023F00");
		if (r2_1 == null || !r2_1.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验1失败");
			return blean;
		}

		String r2_2_1 = TransmitCard("A0A40000027F10");
		if (r2_2_1 == null || !r2_2_1.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验2失败");
			return blean;
		}
		String r2_3_1 = TransmitCard("A0A40000026F42");
		if (r2_3_1 == null || !r2_3_1.toUpperCase().startsWith("9F")) {
			Log.e(TAG, "校验3失败");
			return blean;
		}

		String tem = "A0B2010428";
		String r2_4_1 = TransmitCard(tem);

		String prev = "";
		String postScript3 = "";

		if (tag ==null || tag.length() != 90) {
			Log.e(TAG, "写卡指令格式错误");
			return blean;
		}
		String subCmdA0DC010428 = tag.substring(10, 90);
		prev = subCmdA0DC010428.toUpperCase();

		if (r2_4_1 == null || r2_4_1.length() != 84) {
			Log.e(TAG, "写卡结果长度不对");
			return blean;
		}
		postScript3 = r2_4_1.substring(80, 84);

		r2_4_1 = r2_4_1.substring(0, 80);

		r2_4_1 = r2_4_1.toUpperCase();

		if (!"9000".equalsIgnoreCase(postScript3)) {
			Log.e(TAG, "写卡结果为失败");
			return blean;
		}

		if (!prev.equalsIgnoreCase(r2_4_1)) {
			Log.e(TAG, "写卡结果校验不一致");
			return blean;
		}
		blean = true;
		return blean;
	}

	public String insertCard(String script, String cardSN, String mccmnc,
			String phoneNumber) {
		return insertCardTem(script, cardSN, mccmnc, phoneNumber);
	}

	public String queryImsi() {

		return queryImsiTem();
	}

	public String queryPhoneNumber() {
		ReaderLog.writeLog("queryPhoneNumber");
		return queryPhoneNumberTem();

	}

	/*
	 * 读USIM卡卡号
	 */
	public String queryUsimNo() {
		ReaderLog.writeLog("queryUsimNo");
		return queryUsimNoTem();
	}

	/**
	 * 读取银行卡卡号(5A)和有效期(5F24)，以"="连接
	 *
	 * @return 失败时返回空串
	 */
	public String readBankCardNum() {
		// Selects, reads a record, selects again with an AID taken from that record, and reads the
		// final record. A null reply, or one not ending in 9000, stops the loop with sn set to "",
		// which is returned.
		String sn = "";
		String[] cmds = { "00A404000E315041592E5359532E4444463031",
				"00B2010C00",
				"00A40400", "00B2011400", };

		for (int i = 0; i < cmds.length; i++) {
			sn = TransmitCard(cmds[i]);
			if (sn == null || !sn.substring(sn.length() - 4, sn.length()).equals("9000")) {
				sn = "";
				break;
			}
			// IntCodec.toInt's value for byte 5 of the record is taken as L. The slice from
			// character 10 to 2L + 12 is that byte itself followed by L bytes, so "00A40400" gains
			// a length byte and the AID. With L = 7 the slice covers characters 10 to 26, 16
			// characters.
			if (i == 1) {
				// 从记录中取出AID，拼到下一条选择指令后
				String aid = sn.substring(10,
						IntCodec.toInt(true, 0, 1, HexUtil.hexToBytes(sn)[5]) * 2 + 12);
				cmds[i + 1] += aid;
			}
		}
		
		// More than 20 characters means the final read succeeded. The status is cut off, the first
		// top-level value is parsed again, and 5A and 5F24 are read from that inner level; a
		// missing tag shows as "null". 5A "1234567890123456789F" with 5F24 "251231" gives
		// "1234567890123456789=251231".
		if(sn.length()>20){
			
			List<String[]> list = decodingTLVToList(sn
					.substring(0, sn.length() - 4));

			
			String[] fcI = list.get(0);

			Map<String, String> maps = decodingTLVToMap(fcI[2]);
			sn = maps.get("5A") + "=" + maps.get("5F24");
			sn = sn.replace("F", "");
		}
		return sn;

	}

	/**
	 * 读卡IMSI
	 * 
	 * @return IMSI号码
	 */
	public String readCardIMSI() {
		// Every command is sent, but only the last reply is kept and checked: 22 characters ending
		// in 9000. The 18 data characters are swapped back and the first 3 dropped, so
		// "081932547698103254" becomes "809123456789012345", and "123456789012345" is returned.
		ReaderLog.writeLog("readCardIMSI");
		String[] cmds = { "A0A40000023F00", "A0A40000027F20",
				"A0A40000026F07", // 进入文件6F07
				"A0B0000009", // 读取二进制
		};
		String sn = "";
		for (int i = 0; i < cmds.length; i++) {
			sn = TransmitCard(cmds[i]);
		}
		if (sn == null || sn.length() != 22 || !"9000".equalsIgnoreCase(sn.substring(18))) {
			return "-1";
		}
		sn = dealCardNum(sn.substring(0, 18));
		sn = sn.substring(3, 18);
		return sn;
	}

	/**
	 * 读卡中的短信中心号码
	 */
	public String readCardMSGNumber() {
		// Only the last reply is checked: 80 data characters plus 9000. Characters 56 to 78 are
		// swapped back and cut to 11, so "2143658709F1FFFFFFFFFF" yields "12345678901".
		ReaderLog.writeLog("readCardMSGNumber");

		String[] cmds = { "A0A40000023F00", "A0A40000027F10",
				"A0A40000026F42", // 进入文件6F42

				"A0B2010428", // 读取记录
		};
		String sn = "";
		for (int i = 0; i < cmds.length; i++) {
			sn = TransmitCard(cmds[i]);
		}
		if (sn == null || sn.length() != 84 || !"9000".equalsIgnoreCase(sn.substring(80))) {
			return "-1";
		}
		sn = sn.substring(56, 78);
		sn = dealCardNum(sn);
		sn = sn.substring(0, 11);
		return sn;
	}

	/*
	 * 读卡号
	 */
	public String readCardNo() {
		return this.readCardNoTem();
	}

	/**
	 * Returns the read reply minus its last four (status) characters, without checking their
	 * value. A null read reply gives "-4" and one under 24 characters gives "-1"; replies to the
	 * selects are ignored.
	 */
	public String readMobileCardInfo() {
		ReaderLog.writeLog("readMobileCardInfo");
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022FE2");
		String str = TransmitCard("A0B000000A");
		if (str == null) {
			return "-4";
		}
		
		int length = str.length();
		
		if (length < 24) {
			return "-1";
		} else {
			return str.substring(0, str.length() - 4);
		}
	}

	/**
	 * Sends the selects and A0C000000F without checking their replies, then returns the first 20
	 * characters of the read reply, "-1" if it is shorter, or "-4" if it is null.
	 */
	public String readMobileCardSM() {
		ReaderLog.writeLog("readMobileCardSM");
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022F02");
		/* 读取2F02读取短信中心号码字符串。 */
		TransmitCard("A0C000000F");
		String str = TransmitCard("A0B000000A");
		if (str == null) {
			return "-4";
		}
		int length = str.length();
		if (length < 20) {
			return "-1";
		}

		return str.substring(0, 20);
	}

	/**
	 * Uses class 00 commands instead of A0. An 8-byte read gives 16 data characters plus the
	 * 4-character status, so at least 20 are required and the first 16 are returned.
	 */
	public String readMobileCardSM_hb() {
		ReaderLog.writeLog("readMobileCardSM_hb");
		TransmitCard("00A4000C022F02");
		String str = TransmitCard("00B0000008");
		if (str == null) {
			return "-4";
		}
		int length = str.length();
		if (length < 20) {
			return "-1";
		}

		return str.substring(0, 16);
	}

	/*
	 * 写卡imsi号码
	 */

	public int writeIMSI(String sn) {

		// Returns 3 when the card-number read is not 24 characters, 0 when the write reply with
		// spaces removed is not 9000 or doIMSI rejects the read-back, and 1 on success.
		ReaderLog.writeLog("writeIMSI");
		String[] cmds_number = { "A0A40000023F00", // 进入目录MF
				"A0A40000022FE2", // 选择文件2FE2
				"A0B000000A", // 读取二进制,得到20位SIM_ID
		};
		String cardSN = "";
		for (int i = 0; i < cmds_number.length; i++) {
			cardSN = TransmitCard(cmds_number[i]);
		}
		if (cardSN == null || cardSN.length() != 24) {
			Log.e(TAG, "卡号长度不对");
			return 3;
		}

		/* 写入IMSI */
		String phoneNum = "809" + sn;
		// Integer division drops the last character when "809" + sn has odd length; a 15-digit sn
		// gives the 18 characters that doIMSI compares.
		int length = phoneNum.length() / 2;
		String number = "";
		for (int i = 0; i < length; i++) {
			number += phoneNum.substring(1, 2) + phoneNum.substring(0, 1);
			phoneNum = phoneNum.substring(2);
		}

		String cmdA0F4 = "A0F4000012" + number + number;

		String cmdResult = TransmitCard(cmdA0F4);
		if (cmdResult == null || !"9000".equals(cmdResult.replace(" ", ""))) {
			Log.e(TAG, "写入IMSI失败");
			return 0;
		}
		// 校验

		if (!doIMSI(number)) {
			return 0;
		}
		Log.e(TAG, "写入IMSI成功");
		return 1;
	}

	public int writeMSGNumber(String msgNumber,byte flag) {

		// null can only bind to the String overload, so this call delegates there rather than
		// recursing; flag plays no part in it.
		return writeMSGNumber(msgNumber, null);
	}

	/**
	 * 写短信中心号码
	 */
	public int writeMSGNumber(String msgNumber,String cardSN) {
		// Returns -1 when the number, after a leading "+86" is removed, is under 11 characters; 3
		// when the card-number read is not 24 characters; 0 when a script step or doMSGNumber
		// fails; and 1 on success.
		ReaderLog.writeLog("writeMSGNumber");

		String cmdA0DC010428 = "A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";

		if (msgNumber.startsWith("+86")) {
			msgNumber = msgNumber.substring(3,msgNumber.length());

		}
		if (msgNumber.length() < 11) {
			Log.e(TAG, "短信中心号长度错误");
			ReaderLog.writeLog("短信中心号长度错误");
			return -1;
		}

		String[] cmds_number = { "A0A40000023F00", // 进入目录MF
				"A0A40000022FE2", // 选择文件2FE2
				"A0B000000A", // 读取二进制,得到20位SIM_ID
		};
		String cardSN2= "";
		for (int i = 0; i < cmds_number.length; i++) {
			cardSN2 = TransmitCard(cmds_number[i]);
		}

		if (cardSN2 == null || cardSN2.length() != 24) {
			Log.e(TAG, "卡号长度不对");
			return 3;
		}

		// 处理 86 +移动电话号码
		String postfix = "FFFFFFFFFFFF";
		// Same encoding as dealMSGNumber: "12345678901" gives "0891682143658709F1"; an odd-length
		// sim drops its last character through the integer division.
		String sim = "801986" + msgNumber + "F";
		int length = sim.length() / 2;
		String number = "";
		for (int i = 0; i < length; i++) {
			number += sim.substring(1, 2) + sim.substring(0, 1);
			sim = sim.substring(2);
		}

		// The script uses the format insertCardTem parses: three selects expecting a 9F reply,
		// then the record update expecting exactly 9000. The update is last, so temCmd holds it
		// when doMSGNumber verifies the read-back.
		String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!"
				+ cmdA0DC010428 + number + postfix + ",S,,9000";
		String[] split = script.split("!");

		String temCmd = "";

		for (int i = 1; i < split.length; i++) {
			String step = split[i];
			int idx = step.indexOf(",,");
			if (-1 == idx) {
				Log.e(TAG, "写卡脚本格式解析返回字符错误！");
				return 0;
			}
			String right = step.substring(idx + 2).trim();
			String left = step.substring(0, idx);

			idx = left.indexOf(",");
			if (-1 == idx) {
				Log.e(TAG, "写卡脚本格式解析脚本命令错误！");
				return 0;
			}
			temCmd = left.substring(0, idx);
			String cmdResult = TransmitCard(temCmd);
			if (cmdResult == null) {
				return 0;
			}
			if ("9FXX".equals(right)) {
				// 前置判断
				cmdResult = cmdResult.substring(0, 2).toUpperCase();
				if (!"9F".equals(cmdResult)) {

					Log.e(TAG, "写入脚本里的前置指令出错");
					return 0;
				}
			}

			else {// 最后指令判断
				String[] rs = cmdResult.split(" ");
				cmdResult = "";
				for (int j = 0; j < rs.length; j++) {
					cmdResult = cmdResult + rs[j];
					cmdResult = cmdResult.trim();
				}

				if (!cmdResult.equals(right)) {
					Log.e(TAG, "写入脚本里的最终指令出错");
					return 0;
				}
			}
		}
		
		if(!doMSGNumber(temCmd)){
			Log.e(TAG, "校验短信中心号失败");
			return 0;
		}

		return 1;
	}

	/**
	 * A 230-character input gets a fixed hex head prepended; other lengths are sent as given.
	 * Returns "-4" on a null reply, "-5" when the final status is not 9000, "-1" when the last
	 * reply is under 28 characters, and otherwise "30" followed by the cleaned reply.
	 */
	public String writeMobileCard(String strDatas) {
		ReaderLog.writeLog("writeMobileCard");
		if (strDatas.length() == 230) {

			strDatas = "D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123"
					+ strDatas;
		}
		ArrayList<String> list = new ArrayList<String>();

		list.add("a010000015ffffffffffffffffffffffffffffffffffffffffff");
		list.add("a01400000c810301250082028281030110");
		list.add("a01400000c810301050082028281030110");
		list.add("a01400000c810301030082028281030110");

		String result = "";
		// Commands are sent in list order until one reply equals "9000", and the rest are skipped.
		// A reply shorter than 4 characters breaks the loop and leaves the remaining commands
		// unsent.
		for (int i = 0; !result.equals("9000") && (i < list.size()); i++) {
			result = TransmitCard(list.get(i));
			if (result == null) {
				return "-4";
			}

			int length = result.length();
			if (length >= 4) {
				// When the reply's second-to-last byte is 91, a0120000 is sent with the reply's
				// last byte appended. This repeats with the latest reply's last byte for as long
				// as that reply's second-to-last byte is 90.
				if (result.substring(length - 4, length - 2)
						.equals("91")) {
					do {
						result = TransmitCard("a0120000"
								+ result.substring(length - 2, length));
						if (result == null) {
							return "-4";
						}
						length = result.length();

					} while ((length >= 4)
							&& (result.substring(length - 4, length - 2)
									.equals("90")));
				}
			} else if (length < 4) {
				Log.e(TAG, "写卡失败");
				break;
			}
		}

		// If the loop ended on anything but 9000, this block is skipped and the last list reply
		// goes to the length check. Otherwise the data command is sent; a non-9000 reply is
		// followed once by a0120000 plus its last byte, and that reply's status decides "-5".
		if (result.equals("9000")) {
			result = TransmitCard("a0c2000097" + strDatas);
			if (result == null) {
				return "-4";
			}
			if (!result.equals("9000")) {
				result = TransmitCard("a0120000"
						+ result.substring(result.length() - 2,
								result.length()));
				if (result == null) {
					return "-4";
				}
			}
			String status = result.substring(result.length() - 4, result.length());
			if (!status.equals("9000")) {
				return "-5";
			}
		}

		Log.e(TAG, result);
		ReaderLog.writeLog("写卡结果:" + result);
		// 去掉固定前缀和9000结尾
		int len = result.length();
		if (len < 28) {
			return "-1";
		} else {
			// replace removes the fixed substring wherever it occurs, not only at the start; only
			// one trailing 9000 is cut.
			result = result.replace("D0118103012181820281028D060430", "");
			result = result.endsWith("9000") ? result.substring(0, result.length() - 4) : result;
		}
		return "30" + result;
	}
}
