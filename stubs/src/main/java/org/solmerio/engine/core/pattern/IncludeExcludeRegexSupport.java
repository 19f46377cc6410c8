// Stand-in for the host engine's org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport (not part of this program): only the members this program calls.
package org.solmerio.engine.core.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Include and exclude regular expressions: a text is included if it matches (in full) an include pattern, or there are
 * none, and matches no exclude pattern.
 */
public class IncludeExcludeRegexSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include patterns. */
	private final List<Pattern> includePatterns = new ArrayList<>();

	/** The exclude patterns. */
	private final List<Pattern> excludePatterns = new ArrayList<>();

	/** Creates a support without patterns (everything is included). */
	public IncludeExcludeRegexSupport() {
		// no patterns
	}

	/** Creates a support with the include and exclude regular expressions. */
	public IncludeExcludeRegexSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		for (String pattern : includePatterns) {
			addIncludePattern(pattern);
		}
		for (String pattern : excludePatterns) {
			addExcludePattern(pattern);
		}
	}

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		includePatterns.add(Pattern.compile(pattern));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(Pattern.compile(pattern));
	}

	/** Returns the include patterns. */
	public List<Pattern> getIncludePatterns() {
		return java.util.Collections.unmodifiableList(includePatterns);
	}

	/** Returns whether the text is included. */
	public boolean isIncluded(String text) {
		boolean included = includePatterns.isEmpty()
				|| includePatterns.stream().anyMatch(pattern -> pattern.matcher(text).matches());
		return included && excludePatterns.stream().noneMatch(pattern -> pattern.matcher(text).matches());
	}
}
