// Stand-in for the closed POS SDK's output byte holder (com.pos.sdk.utils.PosByteArray).
package com.pos.sdk.utils;

public class PosByteArray {
	public byte[] buffer;
}
