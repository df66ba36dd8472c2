package com.sylaza.mobile.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 保持插入顺序的键值表，可按位置取键、按键取位置
 */
public class HashTable<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** 第 index 个键 */
	public K indexOf(int index) {
		// Copies all keys on every call, so cost grows with size; an out-of-range index throws
		// IndexOutOfBoundsException.
		return new ArrayList<K>(keySet()).get(index);
	}

	/** 键的位置，没有则为 -1 */
	public int indexOf(Object key) {
		return new ArrayList<K>(keySet()).indexOf(key);
	}

	/** 第 index 个值 */
	public V indexOfValue(int index) {
		return get(indexOf(index));
	}
}
