// Stand-in for the host engine's org.solmerio.lib.commons.collections.CaseInsensitiveStringSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A set of strings that are compared ignoring case; it gives back the strings as they were added. */
public class CaseInsensitiveStringSet {

	/** The strings by their lower-case form (the first added wins). */
	private final Map<String, String> stringsByLowerCase = new HashMap<>();

	/** Adds the strings. */
	public void addAll(Collection<String> strings) {
		for (String string : strings) {
			stringsByLowerCase.putIfAbsent(string.toLowerCase(Locale.ROOT), string);
		}
	}

	/** Returns whether the set holds the string, ignoring case. */
	public boolean contains(String string) {
		return stringsByLowerCase.containsKey(string.toLowerCase(Locale.ROOT));
	}

	/** Returns the string of the set that equals the given one ignoring case, {@code null} if there is none. */
	public String get(String string) {
		return stringsByLowerCase.get(string.toLowerCase(Locale.ROOT));
	}
}
