/*
 * Holds parsed identity-card fields, raw reader bytes and display strings. formatBirth and
 * formatPeriod derive the display forms from 8-digit dates without touching the fields themselves.
 */
package com.renletro.icardreader.model;

/**
 * 身份证信息（读卡器解析结果）。birth、period 为原始的 yyyyMMdd 与 yyyyMMdd-yyyyMMdd，*Prim 为显示格式。
 */
public class IdentityCardZ {
	public String name;
	public String sex;
	public String ethnicity;
	public String birth;
	public String birthPrim;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	public String periodStart;
	public String periodEnd;
	public String periodPrim;
	public byte[] avatar;
	public String dn;
	public String UUID;
	public String nfcSignature;
	public String timeTag;
	public byte[] originalBytes;
	public String originalString;

	/** 19900102 -> 1990年01月02日 */
	public String formatBirth(String birth) {
		// Null, or any length other than 8, is returned unchanged.
		if (birth == null || birth.length() != 8)
			return birth;
		return birth.substring(0, 4) + "年" + birth.substring(4, 6) + "月" + birth.substring(6) + "日";
	}

	/** 20100101, 20200101 -> 2010.01.01-2020.01.01；非 8 位日期（如“长期”）原样保留 */
	public String formatPeriod(String start, String end) {
		// Each side is formatted on its own, so a non-date end keeps its text after "2010.01.01-".
		// A null side appears as "null".
		return dotted(start) + "-" + dotted(end);
	}

	private static String dotted(String d) {
		if (d == null || d.length() != 8)
			return d;
		return d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6);
	}
}
