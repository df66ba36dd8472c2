/*
 * Shared state for the payment flow. The constructor fills every slot of both arrays with an empty
 * Field, so a lookup such as fieldTable[55] does not return null.
 */
package com.renletro.pboc;

/** 交易进程的共享数据：当前交易、8583 域表（55 域为 IC 卡数据）、打印域与打印机 */
public class PbocApp {
	public Transaction currTran = new Transaction(0, null);
	/**
	 * There are 129 slots, so field numbers up to 128 index the array directly.
	 */
	public final Field[] fieldTable = new Field[129];
	public final Field[] printFields = new Field[64];
	public final Printer printer = new Printer();

	PbocApp() {
		for (int i = 0; i < fieldTable.length; i++)
			fieldTable[i] = new Field();
		for (int i = 0; i < printFields.length; i++)
			printFields[i] = new Field();
	}

	public static class Field {
		public byte[] data = new byte[0];
		public int length;
	}

	public static class Printer {
		private String printCode;

		public void setPrintCode(String code) {
			printCode = code;
		}
	}
}
