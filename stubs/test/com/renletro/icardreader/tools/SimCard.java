// Stand-in for the SIM card behind each transport (Bluetooth reader, Landi, Newland): a device.
package com.renletro.icardreader.tools;

import com.renletro.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A small GSM file system (MF/2FE2 ICCID, 7F20 and 7FF0/6F07
 * IMSI, 7F10/6F42 SMS centre, 7F10/6F40 number) answering SELECT, READ BINARY/RECORD, UPDATE RECORD,
 * the A0F4 IMSI write, GET RESPONSE, and TERMINAL PROFILE/ENVELOPE/FETCH with the given proactive reply.
 */
public class SimCard implements UnaryOperator<byte[]> {
	public final Map<String, byte[]> files = new HashMap<>();
	public final List<String> apdus = new ArrayList<>();
	public byte[] proactive;
	private String df = "3F00";
	private String ef;

	public SimCard(String iccid) {
		files.put("3F00/2FE2", HexUtil.hexToBytes(swap(iccid)));
		files.put("7F20/6F07", ff(9));
		files.put("7FF0/6F07", ff(9));
		files.put("7F10/6F42", ff(40));
		files.put("7F10/6F40", ff(28));
	}

	public static String swap(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < s.length(); i += 2)
			sb.append(s.charAt(i + 1)).append(s.charAt(i));
		return sb.toString();
	}

	static byte[] ff(int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) 0xFF);
		return b;
	}

	public String file(String path) {
		return HexUtil.toHex(files.get(path), files.get(path).length);
	}

	@Override
	public byte[] apply(byte[] apdu) {
		String cmd = HexUtil.toHex(apdu, apdu.length);
		apdus.add(cmd);
		return HexUtil.hexToBytes(answer(cmd));
	}

	private String answer(String cmd) {
		String ins = cmd.substring(0, 4);
		int le = cmd.length() >= 10 ? Integer.parseInt(cmd.substring(8, 10), 16) : 0;
		byte[] file = ef == null ? null : files.get(df + "/" + ef);
		switch (ins) {
		case "A0A4":
			String fid = cmd.substring(10, 14);
			// Any 7Fxx id becomes the current DF and gets 9F0F, even with no files under it; a GSM
			// SIM answers 9404 for an absent DF.
			if (fid.equals("3F00") || fid.startsWith("7F")) {
				df = fid;
				ef = null;
				return "9F0F";
			}
			ef = fid;
			return files.containsKey(df + "/" + fid) ? "9F0F" : "9404";
		case "A0C0":
			// GET RESPONSE gives le zero bytes, not the selected file's header as on a GSM SIM.
			return HexUtil.toHex(new byte[le], le) + "9000";
		case "A0B0":
		case "A0B2":
			if (file == null)
				return "9400";
			return HexUtil.toHex(file, Math.min(le, file.length)) + "9000";
		case "A0DC":
			if (file == null)
				return "9400";
			files.put(df + "/" + ef, HexUtil.hexToBytes(cmd.substring(10)));
			return "9000";
		case "A0F4":
			byte[] imsi = Arrays.copyOf(HexUtil.hexToBytes(cmd.substring(10)), 9);
			files.put("7F20/6F07", imsi);
			files.put("7FF0/6F07", imsi);
			return "9000";
		case "A010":
			return "9000";
		case "A0C2":
			return proactive == null ? "6F00" : "91" + String.format("%02X", proactive.length);
		case "A012":
			return HexUtil.toHex(proactive, proactive.length) + "9000";
		default:
			return "6D00";
		}
	}
}
