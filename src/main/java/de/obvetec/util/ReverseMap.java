package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that keeps a value-to-key map in step on put.
 */
public class ReverseMap<K, V> extends HashMap<K, V> {

	private final Map<V, K> reverse = new HashMap<V, K>();

	@Override
	public V put(K key, V value) {
		reverse.put(value, key);
		return super.put(key, value);
	}

	/**
	 * The key last put with this value, null when unknown.
	 */
	public K getReverse(V value) {
		return reverse.get(value);
	}
}
