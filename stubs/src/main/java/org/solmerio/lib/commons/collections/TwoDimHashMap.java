// Stand-in for the host engine's org.solmerio.lib.commons.collections.TwoDimHashMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map with two keys.
 *
 * @param <K1>
 *            the first key.
 * @param <K2>
 *            the second key.
 * @param <V>
 *            the values.
 */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The values by first and second key. */
	private final Map<K1, Map<K2, V>> map = new HashMap<>();

	/** Stores the value under both keys; returns the value stored before, or {@code null}. */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		return map.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value under both keys, or {@code null}. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return null;
		}
		return inner.get(secondKey);
	}

	/** Returns the value under both keys, or the default. */
	public V getValueOrDefault(K1 firstKey, K2 secondKey, V defaultValue) {
		V value = getValue(firstKey, secondKey);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/** Returns whether a value is stored under both keys. */
	public boolean containsKey(K1 firstKey, K2 secondKey) {
		Map<K2, V> inner = map.get(firstKey);
		return inner != null && inner.containsKey(secondKey);
	}

	/** Removes all values of the first key; returns the removed map of the second keys, {@code null} if none. */
	public Map<K2, V> remove(K1 firstKey) {
		return map.remove(firstKey);
	}

	/** Removes the value under both keys; returns it, or {@code null}. */
	public V remove(K1 firstKey, K2 secondKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return null;
		}
		V removed = inner.remove(secondKey);
		if (inner.isEmpty()) {
			map.remove(firstKey);
		}
		return removed;
	}

	/** Returns the first keys. */
	public Set<K1> getFirstKeys() {
		return map.keySet();
	}

	/** Returns the second keys under the first key. */
	public Set<K2> getSecondKeys(K1 firstKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return Collections.emptySet();
		}
		return inner.keySet();
	}

	/** Returns the map of the second keys to the values for the first key, or {@code null} if it has none. */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		return map.get(firstKey);
	}

	/** Returns the values stored under the first key (empty if it has none). */
	public Collection<V> getValuesByFirstKey(K1 firstKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return Collections.emptyList();
		}
		return inner.values();
	}

	/** Returns the values stored under the second key, whatever their first key. */
	public List<V> getValuesBySecondKey(K2 secondKey) {
		List<V> values = new ArrayList<>();
		for (Map<K2, V> inner : map.values()) {
			if (inner.containsKey(secondKey)) {
				values.add(inner.get(secondKey));
			}
		}
		return values;
	}

	/** Returns all values. */
	public List<V> getValues() {
		List<V> values = new ArrayList<>();
		for (Map<K2, V> inner : map.values()) {
			values.addAll(inner.values());
		}
		return values;
	}
}
