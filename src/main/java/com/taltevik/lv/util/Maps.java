package com.taltevik.lv.util;

import java.util.LinkedHashMap;

/** Factory methods for maps, so that callers need not repeat the key and value types. */
public class Maps {

	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
		return new LinkedHashMap<K, V>();
	}
}
