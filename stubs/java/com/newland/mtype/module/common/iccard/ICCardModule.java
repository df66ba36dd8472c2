// Stand-in for the closed Newland SDK's IC card reader module: `card` is the card in slot IC1,
// answering each APDU; without a card power-on gives null.
package com.newland.mtype.module.common.iccard;

import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

public class ICCardModule {
	public static UnaryOperator<byte[]> card;
	private boolean powered;

	public byte[] powerOn(ICCardSlot slot, ICCardType type) {
		powered = card != null;
		return powered ? new byte[] { 0x3B, 0x00 } : null;
	}

	public void powerOff(ICCardSlot slot, ICCardType type) {
		powered = false;
	}

	public byte[] call(ICCardSlot slot, ICCardType type, byte[] apdu, long timeout, TimeUnit unit) {
		if (!powered)
			throw new IllegalStateException("card not powered");
		return card.apply(apdu);
	}
}
