/*
 * Stores and reads string values in the app's default SharedPreferences, keyed by name.
 */
package cn.com.ralvivan.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShareReferenceSaver {
	public static void saveData(Activity act, String name, String date) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		// commit() writes the value synchronously on the calling thread.
		preferences.edit().putString(name, date).commit();
	}

	public static String getData(Activity act, String name) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		// A key that was never saved returns an empty string, not null.
		return preferences.getString(name, "");
	}
}
