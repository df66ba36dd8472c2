// Stand-in for the Landi POS SDK's card searcher (named com.renletro.search.CardSearcher here):
// a plain device stand-in. `card` is the card in the slot (answers APDUs); a search reports it at once.
package com.renletro.search;

import com.renletro.card.CardDriver;
import com.renletro.card.CpuCardDriver;
import com.renletro.exceptions.DeviceException;

import java.util.function.UnaryOperator;

public class CardSearcher {
	public static UnaryOperator<byte[]> card;
	private static final CardSearcher instance = new CardSearcher();
	private SearchListener listener;

	public static CardSearcher getInstance() {
		return instance;
	}

	public void startSearch(SearchListener l) throws DeviceException {
		listener = l;
		if (card != null)
			l.onCardDetected();
	}

	public void stopSearch() throws DeviceException {
		if (listener != null)
			listener.onInterrupted();
		listener = null;
	}

	public CardDriver getDriver(String name) throws DeviceException {
		if (!"CPU".equals(name))
			throw new DeviceException("no driver " + name);
		return new CpuCardDriver();
	}
}
