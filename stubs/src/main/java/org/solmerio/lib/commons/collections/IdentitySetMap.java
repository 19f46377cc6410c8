// Stand-in for the host engine's org.solmerio.lib.commons.collections.IdentitySetMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.IdentityHashMap;

/** A map from keys, compared by identity, to sets of values. */
public class IdentitySetMap<K, V> extends SetMap<K, V> {

	/** Creates an empty map. */
	public IdentitySetMap() {
		super(new IdentityHashMap<>(), ESetFactory.HASHSET);
	}
}
