// Stand-in for the host engine's org.solmerio.lib.commons.collections.IntList (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/** A growing list of int values. */
public class IntList implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The values; only the first {@link #size} are used. */
	private int[] values = new int[8];

	/** The number of values. */
	private int size = 0;

	/** Appends the value. */
	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	/** Returns the value at the index. */
	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " of " + size);
		}
		return values[index];
	}

	/** Returns the number of values. */
	public int getSize() {
		return size;
	}

	/** Returns whether there are no values. */
	public boolean isEmpty() {
		return size == 0;
	}
}
