/*
 * Wraps a HashMap keyed by boxed Integer, so callers pass plain int keys and get null for an
 * absent key.
 */
package de.obvetec.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A map with int keys.
 */
public class IntHashMap<V> {

	private final Map<Integer, V> map = new HashMap<Integer, V>();

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public V get(int key) {
		return map.get(key);
	}

	public V remove(int key) {
		return map.remove(key);
	}

	/**
	 * A view backed by the map, so changes show in both.
	 */
	public Collection<V> values() {
		return map.values();
	}
}
