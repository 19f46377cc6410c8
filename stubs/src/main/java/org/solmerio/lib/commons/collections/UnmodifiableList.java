// Stand-in for the host engine's org.solmerio.lib.commons.collections.UnmodifiableList (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** A view of a list that can not be changed through it. */
public class UnmodifiableList<E> extends AbstractList<E> implements RandomAccess, UnmodifiableCollection<E>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The list viewed. */
	private final List<E> list;

	/** Creates the view of the list. */
	public UnmodifiableList(List<E> list) {
		this.list = list;
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}
}
