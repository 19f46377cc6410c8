// Stand-in for the host engine's org.solmerio.lib.commons.collections.CounterSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Counts how often each element was added. */
public class CounterSet<E> implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** The counts by element. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** Creates an empty counter set. */
	public CounterSet() {
		// empty
	}

	/** Creates a counter set counting each of the elements once. */
	public CounterSet(Collection<? extends E> elements) {
		incAll(elements);
	}

	/** Creates an empty counter set for the constants of the enum. */
	public static <E extends Enum<E>> CounterSet<E> forEnum(Class<E> enumType) {
		return new CounterSet<>();
	}

	/** Increments the count of the element by one. Returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Increments the count of the element by the given amount. Returns the new count. */
	public int inc(E element, int amount) {
		return counts.merge(element, amount, Integer::sum);
	}

	/** Adds the counts of the other counter set to this one. */
	public void add(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.counts.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Increments the count of each of the elements by one. */
	public void incAll(Collection<? extends E> elements) {
		incAll(elements, 1);
	}

	/** Increments the count of each of the elements by the given amount. */
	public void incAll(Collection<? extends E> elements, int amount) {
		for (E element : elements) {
			inc(element, amount);
		}
	}

	/** Returns the count of the element, 0 if it was never added. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns whether the element was added. */
	public boolean contains(E element) {
		return counts.containsKey(element);
	}

	/** Removes the element and its count. */
	public void remove(E element) {
		counts.remove(element);
	}

	/** Returns the counted elements. */
	public Set<E> getKeys() {
		return counts.keySet();
	}

	/** Returns the counted elements, the most frequent first. */
	public List<E> getKeysByValueDescending() {
		List<E> keys = new ArrayList<>(counts.keySet());
		keys.sort((first, second) -> Integer.compare(counts.get(second), counts.get(first)));
		return keys;
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		int total = 0;
		for (int count : counts.values()) {
			total += count;
		}
		return total;
	}

	/** Returns the counts. */
	public Collection<Integer> values() {
		return counts.values();
	}

	/** Returns the counts by element, not to be changed. */
	public Map<E, Integer> toMap() {
		return Collections.unmodifiableMap(counts);
	}

	/** Returns whether no element was counted. */
	public boolean isEmpty() {
		return counts.isEmpty();
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}
