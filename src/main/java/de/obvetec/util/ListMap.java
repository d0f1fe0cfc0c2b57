package de.obvetec.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every value put for a key in a list; keys stay in the order of their first put.
 */
public class ListMap<K, V> {

	private final Map<K, List<V>> map;

	public ListMap(int initialCapacity) {
		map = new LinkedHashMap<K, List<V>>(initialCapacity);
	}

	/**
	 * Appends the value to the key's list.
	 */
	public void put(K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>(2);
			map.put(key, values);
		}
		values.add(value);
	}

	public Set<Map.Entry<K, List<V>>> entrySet() {
		return map.entrySet();
	}

	public void clear() {
		map.clear();
	}
}
