package com.drarara.commons.util.collections;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Collection helpers.
 */
public class CollectionUtil {

	/**
	 * Puts every entry of pFrom into pTo, replacing the values of keys both hold.
	 */
	public static <K, V> void copy(Dictionary<? extends K, ? extends V> pFrom, Dictionary<K, V> pTo) {
		for (Enumeration<? extends K> keys = pFrom.keys(); keys.hasMoreElements();) {
			K key = keys.nextElement();
			pTo.put(key, pFrom.get(key));
		}
	}
}
