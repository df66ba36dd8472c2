/*
 * Holds a TlvStore and three strings as a plain mutable holder. Each setter replaces its field and
 * each getter returns the stored reference, with no checks, so every field stays null until it is
 * set.
 */
package com.pelvobex.SYDReader;

public final class CardData {
	private TlvStore store;
	private String firstValue;
	private String secondValue;
	private String thirdValue;

	public final TlvStore getStore() {
		return this.store;
	}

	public final void setStore(TlvStore store) {
		this.store = store;
	}

	public final void setFirstValue(String str) {
		this.firstValue = str;
	}

	public final String getFirstValue() {
		return this.firstValue;
	}

	public final void setSecondValue(String str) {
		this.secondValue = str;
	}

	public final String getSecondValue() {
		return this.secondValue;
	}

	public final void setThirdValue(String str) {
		this.thirdValue = str;
	}

	public final String getThirdValue() {
		return this.thirdValue;
	}
}
