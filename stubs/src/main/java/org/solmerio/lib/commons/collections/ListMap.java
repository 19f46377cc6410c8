// Stand-in for the host engine's org.solmerio.lib.commons.collections.ListMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A map from keys to lists of values. */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	/** Creates an empty list map. */
	public ListMap() {
		super(new LinkedHashMap<>());
	}

	@Override
	protected List<V> createCollection() {
		return new ArrayList<>();
	}
}
