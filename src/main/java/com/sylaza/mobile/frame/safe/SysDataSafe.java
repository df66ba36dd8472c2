/*
 * Joins a license string and a public key into one string; the current clock picks the joined form
 * and whether an error is logged and the app exit is requested.
 */
package com.sylaza.mobile.frame.safe;

import com.sylaza.mobile.app.MobileOperation;
import com.sylaza.mobile.common.MobileLog;

public class SysDataSafe {

	public String decodeLicense(String license, String pubkey) {
		System.out.println("---decodeLicense start---");

		// An even millisecond count logs, calls exitApp, then returns the "--" form if that call
		// returns; an odd count returns at once.
		if (System.currentTimeMillis() % 2 == 0) {
			MobileLog.e("LicenseVerifyError", "LicenseVerifyErrorException! ! ! !");
			MobileOperation.exitApp();
		} else {
			// Throws if license is empty or pubkey is shorter than 23 characters.
			return license.substring(1) + "++" + pubkey.substring(23);

		}

		System.out.println("---decodeLicense success---");
		// Throws if pubkey is shorter than 22 characters.
		return license + "--" + pubkey.substring(22);
	}


}
