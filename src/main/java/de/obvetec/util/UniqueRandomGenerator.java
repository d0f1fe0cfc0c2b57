package de.obvetec.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random non-negative ints, none twice until it is freed again. Thread-safe.
 */
public class UniqueRandomGenerator {

	private final Random random = new Random();
	private final Set<Integer> used = new HashSet<Integer>();

	public synchronized int random() {
		int value;
		do {
			value = random.nextInt(Integer.MAX_VALUE);
		}
		while (!used.add(value));
		return value;
	}

	/**
	 * Frees the value, so it may be handed out again.
	 */
	public synchronized void removeValue(int value) {
		used.remove(value);
	}
}
