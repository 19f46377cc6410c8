// Stand-in for the host engine's org.solmerio.lib.commons.collections.BidirectionalMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that can be read in both directions.
 *
 * @param <T>
 *            the type of the first values.
 * @param <U>
 *            the type of the second values.
 */
public class BidirectionalMap<T, U> {

	private final Map<T, U> firstToSecond = new HashMap<>();
	private final Map<U, T> secondToFirst = new HashMap<>();

	/** Maps the first value to the second one (and back), replacing earlier mappings of either. */
	public void put(T first, U second) {
		U oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
		T oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns the second value of the first one, {@code null} if none. */
	public U getSecond(T first) {
		return firstToSecond.get(first);
	}

	/** Returns the first value of the second one, {@code null} if none. */
	public T getFirst(U second) {
		return secondToFirst.get(second);
	}

	/** Returns whether the first value is mapped. */
	public boolean containsFirst(T first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the second value is mapped. */
	public boolean containsSecond(U second) {
		return secondToFirst.containsKey(second);
	}
}
