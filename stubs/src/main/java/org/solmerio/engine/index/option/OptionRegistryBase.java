// Stand-in for the host engine's org.solmerio.engine.index.option.OptionRegistryBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import org.solmerio.lib.commons.collections.Pair;

/** Base class of the option registries. */
public abstract class OptionRegistryBase {

	/** Separates the option name and the selector of one of its values in a job parameter. */
	public static final String SELECTOR_SEPARATOR = "#";

	/** Splits a job parameter "name" or "name#selector" into name and selector ({@code null} if there is none). */
	public static Pair<String, String> extractOptionNameAndSelector(String parameter) {
		int index = parameter.indexOf(SELECTOR_SEPARATOR);
		if (index < 0) {
			return new Pair<>(parameter, null);
		}
		return new Pair<>(parameter.substring(0, index), parameter.substring(index + SELECTOR_SEPARATOR.length()));
	}
}
