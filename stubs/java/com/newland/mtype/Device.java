// Stand-in for the closed Newland SDK's connected device (com.newland.mtype.Device).
package com.newland.mtype;

import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

public class Device {
	private final ICCardModule icCard = new ICCardModule();

	public void setBundle(NSConnV100ConnParams params) {
	}

	public Object getStandardModule(ModuleType type) {
		return type == ModuleType.COMMON_ICCARDREADER ? icCard : null;
	}
}
