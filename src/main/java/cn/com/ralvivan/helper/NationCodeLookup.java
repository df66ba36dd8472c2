/*
 * Maps three-letter country codes to Chinese display names, built once from the JDK's ISO country
 * list when the singleton is first requested.
 */
package cn.com.ralvivan.helper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 国籍代码(ISO 3166 三位字母)到中文国名的对照.
 */
public class NationCodeLookup {

	private static NationCodeLookup instance;

	private final Map<String, String> names = new HashMap<String, String>();

	private NationCodeLookup() {
		for (String country : Locale.getISOCountries()) {
			Locale locale = new Locale("", country);
			// Keys are lower-cased with Locale.ROOT, so they match lookup's lower-casing whatever
			// the default locale is.
			names.put(locale.getISO3Country().toLowerCase(Locale.ROOT), locale.getDisplayCountry(Locale.CHINESE));
		}
	}

	public static synchronized NationCodeLookup getInstance() {
		if (instance == null) {
			instance = new NationCodeLookup();
		}
		return instance;
	}

	/**
	 * @return 国名, 未知代码返回空串
	 */
	public String lookup(String alpha3) {
		// For example " CHN " becomes "chn"; a null or unmatched code falls through to the empty
		// string.
		String name = alpha3 == null ? null : names.get(alpha3.trim().toLowerCase(Locale.ROOT));
		return name == null ? "" : name;
	}
}
