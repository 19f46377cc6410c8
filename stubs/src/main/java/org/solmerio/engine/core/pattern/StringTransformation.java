// Stand-in for the host engine's org.solmerio.engine.core.pattern.StringTransformation (not part of this program): only the members this program calls.
package org.solmerio.engine.core.pattern;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Rewrites strings (e.g. branch names or paths) with a list of regular expressions and their replacements, applied one
 * after the other; no rules leave a string unchanged.
 */
public class StringTransformation {

	/** The patterns and their replacements, applied in this order. */
	private final PairList<Pattern, String> rules;

	/** Creates a transformation that leaves strings unchanged. */
	public StringTransformation() {
		this(new PairList<>());
	}

	/** Creates a transformation with the patterns and their replacements (which may refer to groups, e.g. $1). */
	public StringTransformation(PairList<Pattern, String> rules) {
		this.rules = rules;
	}

	/** Returns the string with every rule applied in turn. */
	public String apply(String value) {
		String result = value;
		for (int i = 0; i < rules.size(); i++) {
			result = rules.getFirst(i).matcher(result).replaceAll(rules.getSecond(i));
		}
		return result;
	}
}
