// Stand-in for the host engine's org.solmerio.lib.commons.collections.IdentityHashSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A set whose elements are compared by identity (not by {@code equals}). */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements. */
	private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public boolean add(E element) {
		return elements.add(element);
	}

	@Override
	public boolean contains(Object element) {
		return elements.contains(element);
	}

	@Override
	public boolean remove(Object element) {
		return elements.remove(element);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
