// Stand-in for the Landi POS SDK's contact CPU card driver (named com.renletro.card.CpuCardDriver
// here): the card in the slot is CardSearcher.card, which answers each APDU.
package com.renletro.card;

import com.renletro.data.ByteData;
import com.renletro.data.PowerOnInfo;
import com.renletro.exceptions.DeviceException;
import com.renletro.search.CardSearcher;

public class CpuCardDriver extends CardDriver {
	private int slot;
	private int mode;
	private boolean powered;

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void powerOn(ByteData atr, PowerOnInfo info) throws DeviceException {
		if (CardSearcher.card == null)
			throw new DeviceException("no card in slot " + slot);
		powered = true;
		atr.setData(new byte[] { 0x3B, 0x00 });
	}

	public void powerOff() {
		powered = false;
	}

	public void exchangeApdu(byte[] apdu, ByteData response) throws DeviceException {
		if (!powered || CardSearcher.card == null)
			throw new DeviceException("card not powered");
		response.setData(CardSearcher.card.apply(apdu));
	}
}
