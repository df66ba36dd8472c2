/*
 * Reads an Android system property by running getprop with the key.
 */
package cn.com.ralvivan.device;

import java.util.List;

public class SystemProp {
	public static String command = "getprop";

	public static String getProperty(String key) {
		if (key != null) {
			List<String> ret = ShellUtils.runCommand(command + " " + key);
			// Only the first output line is returned; if getprop prints nothing, get(0) throws
			// IndexOutOfBoundsException.
			return ret.get(0);
		}

		return null;

	}
}
