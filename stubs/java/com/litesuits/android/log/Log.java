/*
 * Stand-in for com.litesuits.android.log.Log (LiteSuits' logger, not served by any registry):
 * only the member the framework calls, writing through android.util.Log.
 */
package com.litesuits.android.log;

public class Log {

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}
