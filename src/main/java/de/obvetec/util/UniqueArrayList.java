package de.obvetec.util;

import java.util.ArrayList;

/**
 * An ArrayList whose add ignores an element it already holds.
 */
public class UniqueArrayList<E> extends ArrayList<E> {

	public UniqueArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public boolean add(E element) {
		return !contains(element) && super.add(element);
	}
}
