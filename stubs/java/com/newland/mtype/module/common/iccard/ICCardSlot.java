// Stand-in for the closed Newland SDK's IC card slots.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
	IC1
}
