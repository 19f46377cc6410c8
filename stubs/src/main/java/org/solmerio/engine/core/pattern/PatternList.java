// Stand-in for the host engine's org.solmerio.engine.core.pattern.PatternList (not part of this program): only the members this program calls.
package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/** A list of regular expressions that a text can be matched against. */
public class PatternList extends ArrayList<Pattern> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty list. */
	public PatternList() {
		super();
	}

	/** Creates the list of the patterns. */
	public PatternList(Collection<Pattern> patterns) {
		super(patterns);
	}

	/** Returns whether one of the patterns matches the whole text. */
	public boolean matchesAny(String text) {
		return stream().anyMatch(pattern -> pattern.matcher(text).matches());
	}
}
