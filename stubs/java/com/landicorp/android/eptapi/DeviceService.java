// Stand-in for the closed Landi POS SDK's device service (com.landicorp.android.eptapi.DeviceService):
// login/logout only; a plain stand-in for the terminal, always available.
package com.landicorp.android.eptapi;

import android.content.Context;

import com.renletro.exceptions.Logger;
import com.renletro.exceptions.ProcessException;
import com.renletro.exceptions.SessionException;

public class DeviceService {
	private static boolean loggedIn;

	public static void login(Context context) throws Logger, SessionException, ProcessException {
		if (context == null)
			throw new Logger("no context");
		loggedIn = true;
	}
}
