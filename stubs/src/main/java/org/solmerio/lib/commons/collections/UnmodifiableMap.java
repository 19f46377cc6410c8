// Stand-in for the host engine's org.solmerio.lib.commons.collections.UnmodifiableMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A view of a map that can not be changed through it. */
public class UnmodifiableMap<T, U> extends AbstractMap<T, U> {

	/** The map viewed. */
	private final Map<T, U> map;

	/** Creates the view of the map. */
	public UnmodifiableMap(Map<T, U> map) {
		this.map = map;
	}

	@Override
	public Set<Entry<T, U>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public U get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}
}
