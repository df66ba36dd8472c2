/*
 * Holds one process-wide static amount string, null until assigned.
 */
package com.renletro.model;

/** 交易配置：现金收款时使用的金额（分） */
public class TransConfig {
	public static String amount;
}
