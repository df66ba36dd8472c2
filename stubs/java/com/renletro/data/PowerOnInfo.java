// Stand-in for the Landi POS SDK's power-on info (named com.renletro.data.PowerOnInfo here).
package com.renletro.data;

public class PowerOnInfo {
	public int cardType;
}
