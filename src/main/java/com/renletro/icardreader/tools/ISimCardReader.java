package com.renletro.icardreader.tools;

/** SIM 卡通道：上电、下电与 APDU 透传 */
public interface ISimCardReader {
	boolean cardPowerOn();

	void cardPowerOff();

	byte[] transmitCard(byte[] apdu);
}
