package com.taltevik.lv.util;

import java.util.ArrayList;

/** Factory methods for lists, so that callers need not repeat the element type. */
public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
