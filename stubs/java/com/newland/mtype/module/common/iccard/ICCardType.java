// Stand-in for the closed Newland SDK's IC card types.
package com.newland.mtype.module.common.iccard;

public enum ICCardType {
	CPUCARD
}
