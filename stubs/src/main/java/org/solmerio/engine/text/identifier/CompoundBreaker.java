// Stand-in for the host engine's org.solmerio.engine.text.identifier.CompoundBreaker (not part of this program): only the members this program calls.
package org.solmerio.engine.text.identifier;

import java.util.ArrayList;
import java.util.List;

/** Breaks compound identifiers (camel case, underscores, digits) into their words. */
public class CompoundBreaker {

	/** Returns the words of the identifier; if wanted, in lower case. */
	public static List<String> breakCompound(String identifier, boolean toLowerCase) {
		List<String> words = new ArrayList<>();
		for (String word : identifier.split("[_\\W]+|(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")) {
			if (!word.isEmpty()) {
				words.add(toLowerCase ? word.toLowerCase() : word);
			}
		}
		return words;
	}
}
