// Stand-in for the host engine's org.solmerio.lib.commons.collections.CaseInsensitiveMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A map from strings, compared ignoring case, to values.
 *
 * @param <V>
 *            the type of the values.
 */
public class CaseInsensitiveMap<V> {

	/** The values by lower-case key. */
	private final Map<String, V> values = new HashMap<>();

	/** Returns whether the map has a value for the key, ignoring case. */
	public boolean containsKey(String key) {
		return values.containsKey(key.toLowerCase(Locale.ROOT));
	}

	/** Returns the value of the key (ignoring case), {@code null} if there is none. */
	public V get(String key) {
		return values.get(key.toLowerCase(Locale.ROOT));
	}

	/** Sets the value of the key (ignoring case) and returns the previous one. */
	public V put(String key, V value) {
		return values.put(key.toLowerCase(Locale.ROOT), value);
	}
}
