// Stand-in for the host engine's org.solmerio.lib.commons.collections.UnmodifiableSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/** A view of a set that can not be changed through it. */
public class UnmodifiableSet<T> extends AbstractSet<T> implements UnmodifiableCollection<T> {

	/** The set viewed. */
	private final Set<T> set;

	/** Creates the view of the set. */
	public UnmodifiableSet(Set<T> set) {
		this.set = set;
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableSet(set).iterator();
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public int size() {
		return set.size();
	}
}
