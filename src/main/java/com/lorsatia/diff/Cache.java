package com.lorsatia.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers strings: each string registered gets one index, by which it is read back.
 * Both sides of a comparison may register at once.
 */
public class Cache {
	private final List<String> values = new ArrayList<String>();
	private final Map<String, Integer> indexes = new HashMap<String, Integer>();

	/**
	 * @return the index of the string, the same for equal strings until {@link #clear()}
	 */
	public synchronized int register(String value) {
		// Equal strings get the same index. After clear(), a string registered again is appended
		// with a new index, so the list only grows and old indexes keep working.
		Integer index = indexes.get(value);
		if (index == null) {
			index = values.size();
			values.add(value);
			indexes.put(value, index);
		}
		return index;
	}

	public synchronized String get(int index) {
		// An index that was never handed out throws IndexOutOfBoundsException.
		return values.get(index);
	}

	/**
	 * Frees the lookup of strings by value. The strings stay readable by their index,
	 * so the nodes built from them keep working.
	 */
	public synchronized void clear() {
		indexes.clear();
	}
}
