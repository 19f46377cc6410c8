// Stand-in for the host engine's org.solmerio.lib.commons.collections.CollectionMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to collections of values; a key is present as long as it has a collection.
 *
 * @param <K>
 *            the keys.
 * @param <V>
 *            the values.
 * @param <C>
 *            the collections of values.
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Iterable<Map.Entry<K, C>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The collections by key. */
	private final Map<K, C> map;

	/** Creates the collection map on the given (empty) map. */
	protected CollectionMap(Map<K, C> map) {
		this.map = map;
	}

	/** Creates the collection map on the map returned by {@link #createUnderlyingMap()}. */
	protected CollectionMap() {
		this.map = createUnderlyingMap();
	}

	/**
	 * Returns the (empty) map holding the collections, a {@link LinkedHashMap} by default. Called from the constructor;
	 * subclasses may override it to use e.g. an identity map.
	 */
	protected Map<K, C> createUnderlyingMap() {
		return new LinkedHashMap<>();
	}

	/** Returns a new empty collection. */
	protected abstract C createCollection();

	/** Adds the value to the collection of the key. Returns whether the collection changed. */
	public boolean add(K key, V value) {
		return map.computeIfAbsent(key, k -> createCollection()).add(value);
	}

	/** Adds the value to the collection of the key, unless the value is {@code null}. */
	public void addIfNotNull(K key, V value) {
		if (value != null) {
			add(key, value);
		}
	}

	/**
	 * Adds the values to the collection of the key (the key is present afterwards, even with no values); returns
	 * whether the collection changed.
	 */
	public boolean addAll(K key, Collection<? extends V> values) {
		return map.computeIfAbsent(key, k -> createCollection()).addAll(values);
	}

	/** Adds all values of the other map. */
	public void addAll(CollectionMap<K, V, ?> other) {
		for (Map.Entry<K, ?> entry : other.map.entrySet()) {
			addAll(entry.getKey(), other.map.get(entry.getKey()));
		}
	}

	/** Adds all values of the map of collections. */
	public void addAll(Map<K, ? extends Collection<? extends V>> other) {
		other.forEach(this::addAll);
	}

	/** Returns the collection of the key, or {@code null} if the key is not present. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the collection of the key, or an empty collection if the key is not present. */
	public C getCollectionOrEmpty(K key) {
		C collection = map.get(key);
		if (collection == null) {
			return createCollection();
		}
		return collection;
	}

	/** Returns whether the key is present. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns whether the collection of the key contains the value. */
	public boolean contains(K key, V value) {
		C collection = map.get(key);
		return collection != null && collection.contains(value);
	}

	/** Removes the key and its collection. Returns whether it was present. */
	public boolean removeCollection(K key) {
		return map.remove(key) != null;
	}

	/** Returns the keys. */
	public Set<K> getKeys() {
		return map.keySet();
	}

	/** Returns all values of all collections. */
	public List<V> getValues() {
		List<V> values = new ArrayList<>();
		for (C collection : map.values()) {
			values.addAll(collection);
		}
		return values;
	}

	/** Returns the entries of keys and their collections. */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Returns whether there are no keys. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all keys. */
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<Map.Entry<K, C>> iterator() {
		return map.entrySet().iterator();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
