// Stand-in for the closed POS SDK's accessory manager (com.pos.sdk.accessory.PosAccessoryManager).
package com.pos.sdk.accessory;

public class PosAccessoryManager {
	private static final PosAccessoryManager instance = new PosAccessoryManager();

	public static PosAccessoryManager getDefault() {
		return instance;
	}

	public int setRFRegister(int register, int value, int flag) {
		return 0;
	}
}
