package com.renletro.icardreader.model;

/** SIM 卡读取结果：retCode 见 RES_*；CARDTYPE "0" 为白卡（IMSI 为空），"1" 为已写 IMSI 的卡 */
public class IDReadCardInfo {
	public static final String RES_CARD_SUCCESS = "0";
	public static final String RES_CARD_FAILED = "-2";
	public static final String RES_CARD_NO_DERVICE = "-3";

	/**
	 * Starts as failed, so a result nobody filled in reads as a failure.
	 */
	public String retCode = RES_CARD_FAILED;
	public String CARDTYPE = "";
	public String ICCID = "";
}
