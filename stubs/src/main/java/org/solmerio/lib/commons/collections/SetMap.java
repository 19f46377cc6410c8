// Stand-in for the host engine's org.solmerio.lib.commons.collections.SetMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** A map from keys to sets of values. */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/** The kinds of sets of values. */
	public enum ESetFactory {

		/** Sets comparing values by {@link Object#equals(Object)}. */
		HASHSET,

		/** Sets comparing values by identity. */
		IDENTITY_HASHSET
	}

	/** The kind of the sets of values. */
	private final ESetFactory setFactory;

	/** Creates an empty set map with hash sets. */
	public SetMap() {
		this(ESetFactory.HASHSET);
	}

	/** Creates an empty set map with the given kind of sets. */
	public SetMap(ESetFactory setFactory) {
		super();
		this.setFactory = setFactory;
	}

	/** Creates an empty set map on the given map. */
	protected SetMap(Map<K, Set<V>> map, ESetFactory setFactory) {
		super(map);
		this.setFactory = setFactory;
	}

	/** Returns a new set map (hash sets) holding the one value for the key. */
	public static <K, V> SetMap<K, V> of(K key, V value) {
		SetMap<K, V> setMap = new SetMap<>();
		setMap.add(key, value);
		return setMap;
	}

	@Override
	protected Set<V> createCollection() {
		if (setFactory == ESetFactory.IDENTITY_HASHSET) {
			return Collections.newSetFromMap(new IdentityHashMap<>());
		}
		return new HashSet<>();
	}

	/** Returns the map from each value to the keys whose sets contain it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> inverted = new SetMap<>();
		for (Map.Entry<K, Set<V>> entry : entrySet()) {
			for (V value : entry.getValue()) {
				inverted.add(value, entry.getKey());
			}
		}
		return inverted;
	}
}
