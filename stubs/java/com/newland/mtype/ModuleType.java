// Stand-in for the closed Newland SDK's module types (com.newland.mtype.ModuleType).
package com.newland.mtype;

public enum ModuleType {
	COMMON_ICCARDREADER
}
