/*
 * Static helpers that build small read-only maps and sets from their arguments. Each public method
 * fills a mutable container from one of the two private factories and returns it wrapped with
 * Collections.unmodifiable*. Zero or one element uses the shared empty or singleton collections
 * instead. Duplicate elements collapse, and for maps a later duplicate key overwrites the earlier
 * value.
 */
package com.google.android.gms.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class g {
	/**
	 * The flag argument is ignored. Pairs are put in array order, so for keys {"x","x"} and values
	 * {1,2} the map ends with x=2 and size 1.
	 */
	private static <K, V> Map<K, V> a(int size, boolean flag, K[] keys, V[] values) {
		Map<K, V> createMap = b(size, false);
		for (int i = 0; i < keys.length; i++) {
			createMap.put(keys[i], values[i]);
		}
		return createMap;
	}

	public static <K, V> Map<K, V> a(K k, V v, K k2, V v2, K k3, V v3) {
		Map<K, V> createMap = b(3, false);
		createMap.put(k, v);
		createMap.put(k2, v2);
		createMap.put(k3, v3);
		return Collections.unmodifiableMap(createMap);
	}

	public static <K, V> Map<K, V> a(K[] keys, V[] values) {
		Map unmodifiableMap;
		// Lengths are checked before any work, so 2 keys and 3 values throw with the message "Key
		// and values array lengths not equal: 2 != 3".
		if (keys.length != values.length) {
			StringBuilder stringBuilder = new StringBuilder(66);
			stringBuilder.append("Key and values array lengths not equal: ");
			stringBuilder.append(keys.length);
			stringBuilder.append(" != ");
			stringBuilder.append(values.length);
			throw new IllegalArgumentException(stringBuilder.toString());
		}
		// Sizes 0 and 1 use the shared Collections instances and need no backing map.
		switch (keys.length) {
			case 0:
				unmodifiableMap = Collections.emptyMap();
				break;
			case 1:
				unmodifiableMap = Collections.singletonMap(keys[0], values[0]);
				break;
			default:
				unmodifiableMap = Collections.unmodifiableMap(a(keys.length, false, keys, values));
				break;
		}
		return unmodifiableMap;
	}

	/**
	 * The flag is unused. Up to 256 elements the support-library class is used. Above that, a
	 * HashMap-backed set with load factor 1.0 holds size elements without resizing.
	 */
	private static <T> Set<T> a(int size, boolean flag) {
		return size <= 256 ? new android.support.v4.d.b(size) : new HashSet(size, 1.0f);
	}

	public static <T> Set<T> a(T t, T t2, T t3) {
		Set createSet = a(3, false);
		createSet.add(t);
		createSet.add(t2);
		createSet.add(t3);
		return Collections.unmodifiableSet(createSet);
	}

	/**
	 * Duplicates shrink the result: ("a","a","b") yields a set of two. Size 3 delegates to the
	 * three-argument overload.
	 */
	public static <T> Set<T> a(T... elements) {
		Set unmodifiableSet;
		switch (elements.length) {
			case 0:
				unmodifiableSet = Collections.emptySet();
				break;
			case 1:
				unmodifiableSet = Collections.singleton(elements[0]);
				break;
			case 2:
				Set createSet = a(2, false);
				createSet.add(elements[0]);
				createSet.add(elements[1]);
				unmodifiableSet = Collections.unmodifiableSet(createSet);
				break;
			case 3:
				return a(elements[0], elements[1], elements[2]);
			case 4:
				Set createSet2 = a(4, false);
				createSet2.add(elements[0]);
				createSet2.add(elements[1]);
				createSet2.add(elements[2]);
				createSet2.add(elements[3]);
				unmodifiableSet = Collections.unmodifiableSet(createSet2);
				break;
			default:
				Set createSet3 = a(elements.length, false);
				Collections.addAll(createSet3, elements);
				unmodifiableSet = Collections.unmodifiableSet(createSet3);
				break;
		}
		return unmodifiableSet;
	}

	/**
	 * Same 256 cutoff as the set factory; larger maps get a HashMap with load factor 1.0 sized to
	 * the entry count.
	 */
	private static <K, V> Map<K, V> b(int size, boolean flag) {
		return size <= 256 ? new android.support.v4.d.a_2(size) : new HashMap(size, 1.0f);
	}
}
