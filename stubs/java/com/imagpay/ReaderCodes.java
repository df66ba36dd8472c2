// Stand-in for the closed imagpay reader SDK's code table (com.imagpay): the reply prefixes and
// command codes the Bluetooth swiper/IC reader speaks. Replies are spaced lower-case hex.
package com.imagpay;

public final class ReaderCodes {
	public static final String CARD_INSERTED = "24 01";
	public static final String CARD_REMOVED = "24 02";
	public static final String CARD_PRESENT = "24 03";
	public static final String FAIL_RESPONSE = "ff 01";
	public static final String ERROR_RESPONSE = "ff 02";
	public static final String INVALID_RESPONSE = "ff 03";
	/** IC card commands (payload of a "02 ... xor" frame); the APDU follows IC_APDU */
	public static final String IC_POWER_ON = "3201";
	public static final String IC_POWER_OFF = "3202";
	public static final String IC_APDU = "3203";
}
