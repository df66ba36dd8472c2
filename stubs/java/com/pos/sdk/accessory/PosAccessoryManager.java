// Stand-in for the closed POS SDK's accessory manager (com.pos.sdk.accessory.PosAccessoryManager).
package com.pos.sdk.accessory;

public class PosAccessoryManager {
	private static final PosAccessoryManager instance = new PosAccessoryManager();
	private final java.util.Map<Integer, Integer> rfRegisters = new java.util.HashMap<>();

	public static PosAccessoryManager getDefault() {
		return instance;
	}

	public int setRFRegister(int register, int value, int flag) {
		rfRegisters.put(register, value);
		return 0;
	}
}
