// Stand-in for the Landi POS SDK's card search listener (named com.renletro.search.SearchListener here).
package com.renletro.search;

public abstract class SearchListener {
	public abstract void onCardDetected();

	public abstract void onError(int code);

	public abstract void onInterrupted();

	public CardSearcher getProvider() {
		return CardSearcher.getInstance();
	}
}
