/*
 * Turns a card's fixed text block into a map of named strings by slicing fixed byte ranges, and
 * resolves gender and nation codes to names.
 */
package com.renletro.codec;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 身份证 256 字节文字信息（UCS-2 小端）：姓名 30、性别 2、民族 4、出生 16、住址 70、号码 36、签发机关 30、
 * 有效期起 16、有效期止 16，余 36 字节保留。
 */
public class IdCardParser {
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗",
			"瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜",
			"土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯",
			"鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	private static String text(byte[] b, int off, int len) {
		// Offsets and lengths are in bytes, two per character, and trim strips surrounding spaces
		// from each field.
		return new String(b, off, len, Charset.forName("UTF-16LE")).trim();
	}

	/** nations 可给出民族代码到名称的补充表（如 97 其他），为 null 时只用内置表 */
	public static Map parse(byte[] data, Map nations) {
		Map<String, String> map = new HashMap<String, String>();
		// data must hold at least 220 bytes, the end of the last field read.
		map.put("ID_NAME", text(data, 0, 30));
		String gender = text(data, 30, 2);
		map.put("ID_GENDER", gender);
		map.put("ID_GENDER_NAME", "1".equals(gender) ? "男" : "2".equals(gender) ? "女" : "未知");
		String nation = text(data, 32, 4);
		map.put("ID_NATION", nation);
		// A name from the caller's table takes priority; the built-in table is used only when none
		// is found and the code parses to 1..NATIONS.length, e.g. "02" gives NATIONS[1].
		String nationName = nations == null ? null : (String) nations.get(nation);
		try {
			int code = Integer.parseInt(nation);
			if (nationName == null && code >= 1 && code <= NATIONS.length)
				nationName = NATIONS[code - 1];
		} catch (NumberFormatException e) {
		}
		// Unmatched or non-numeric codes fall back to the raw code text.
		map.put("ID_NATION_NAME", nationName == null ? nation : nationName);
		map.put("ID_BIRTHDAY", text(data, 36, 16));
		map.put("ID_ADDRESS", text(data, 52, 70));
		map.put("ID_NUMBER", text(data, 122, 36));
		map.put("ID_ASSIGN_ORG", text(data, 158, 30));
		map.put("ID_VALID_FROM", text(data, 188, 16));
		map.put("ID_VALID_TO", text(data, 204, 16));
		return map;
	}
}
