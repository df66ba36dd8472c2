/*
 * Maps tag strings to byte arrays. putValue stores the key as given, but containsTag and getValue
 * lower-case the lookup, so only entries stored under lower-case tags can be found. toString
 * concatenates every entry, in HashMap order, as a four-digit hex length with its halves swapped,
 * then the tag, with halves swapped when it is four characters long, then the value in hex.
 */
package com.pelvobex.SYDReader;

import java.util.HashMap;
import java.util.Set;

public final class TlvStore {
	public HashMap entries = new HashMap();

	/**
	 * Swaps the two halves of a four-character string, so "1a2b" becomes "2b1a"; strings of any
	 * other length come back unchanged.
	 */
	private static String reorderTag(String str) {
		if (str.length() == 4) {
			String part1 = str.substring(0, 2);
			String part2 = str.substring(2, 4);
			str = new StringBuilder(String.valueOf(part2)).append(part1).toString();
		}
		return str;
	}

	public final void putValue(String tag, byte[] value) {
		this.entries.put(tag, value);
	}

	public final boolean containsTag(String tag) {
		String normalizedTag = tag.toLowerCase();
		return this.entries.containsKey(normalizedTag);
	}

	public final byte[] getValue(String tag) {
		String normalizedTag = tag.toLowerCase();
		return (byte[])this.entries.get(normalizedTag);
	}

	@Override
	public final String toString() {
		StringBuffer builder = new StringBuffer();
		for (String tag : (Set<String>) this.entries.keySet()) {
			String valueHex = HexUtil.bytesToHexWithSeparator((byte[])this.entries.get(tag), "");
			// The written length is the value's byte count plus 4. For a 3-byte value, valueHex
			// has 6 characters, the length is 5+2 = 7, and "7" is padded to "0007", which is
			// written as "0700".
			int length = (valueHex.length() / 2) + 2;
			String lengthHex = Integer.toHexString(length + 2);
			int padding = 4 - lengthHex.length();
			// Prepends one "0" per pass until padding reaches 0, bringing lengthHex to exactly
			// four digits before it is written.
			while (true) {
				int i = padding - 1;
				if (padding != 0) {
					padding = i;
				} else {
					builder.append(reorderTag(lengthHex)).append(reorderTag(tag)).append(valueHex);
					break;
				}
				lengthHex = new StringBuilder(String.valueOf("0")).append(lengthHex).toString();
			}
		}
		return builder.toString();
	}
}
