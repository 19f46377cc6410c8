// Stand-in for the host engine's org.solmerio.lib.commons.collections.SortedIntList (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.Arrays;

/** The values of an {@link IntList}, sorted ascending, for range queries. */
public class SortedIntList {

	/** The sorted values. */
	private final int[] values;

	/** Creates the sorted list from the values of the list. */
	public SortedIntList(IntList list) {
		values = new int[list.getSize()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.get(i);
		}
		Arrays.sort(values);
	}

	/** Returns whether any value lies in the range from start to end (both inclusive). */
	public boolean containsAnyOfRange(int start, int end) {
		int index = Arrays.binarySearch(values, start);
		if (index < 0) {
			index = -index - 1;
		}
		return index < values.length && values[index] <= end;
	}
}
