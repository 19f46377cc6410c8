// Stand-in for the host engine's org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport (not part of this program): only the members this program calls.
package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Decides by ANT include and exclude patterns whether a path is included: it is if it matches an include pattern (or
 * there are none) and no exclude pattern.
 */
public class IncludeExcludeAntPatternSupport {

	/** Whether the patterns are matched case sensitively. */
	private final boolean caseSensitive;

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final List<Pattern> includes = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled exclude patterns. */
	private final List<Pattern> excludes = new ArrayList<>();

	/** Creates a case-sensitive support without patterns, which includes everything. */
	public IncludeExcludeAntPatternSupport() {
		this(true, Collections.emptyList(), Collections.emptyList());
	}

	/** Creates case-insensitive patterns of the include and exclude patterns. */
	public IncludeExcludeAntPatternSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		this(false, includePatterns, excludePatterns);
	}

	/** Creates the support with the given patterns. */
	public IncludeExcludeAntPatternSupport(boolean caseSensitive, Collection<String> includePatterns,
			Collection<String> excludePatterns) {
		this.caseSensitive = caseSensitive;
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		includePatterns.add(pattern);
		includes.add(AntPatternUtils.convertPattern(pattern, caseSensitive));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(pattern);
		excludes.add(AntPatternUtils.convertPattern(pattern, caseSensitive));
	}

	/** Returns the exclude patterns, not to be changed. */
	public List<String> getExcludePatterns() {
		return Collections.unmodifiableList(excludePatterns);
	}

	/** Returns the include patterns, not to be changed. */
	public List<String> getIncludePatterns() {
		return Collections.unmodifiableList(includePatterns);
	}

	/**
	 * Returns whether an exclude pattern excludes the directory as a whole, i.e. everything below it, e.g. "trunk" by
	 * "trunk/**" or "**".
	 */
	public boolean isExplicitlyExcluded(String directoryPath) {
		String path = directoryPath.endsWith("/") ? directoryPath : directoryPath + "/";
		return excludes.stream().anyMatch(exclude -> exclude.matcher(path).matches());
	}

	/**
	 * Returns whether files below the directory may be included: false only if an exclude pattern excludes the whole
	 * directory (e.g. "test/**" for "test" or "test/unit"). Include patterns are not used to rule directories out.
	 */
	public boolean canSubPathsBeIncluded(String directoryPath) {
		if (directoryPath.isEmpty()) {
			return true;
		}
		return !isExplicitlyExcluded(directoryPath);
	}

	/** Returns whether the path matches an include pattern (or there are none) and no exclude pattern. */
	public boolean isIncluded(String path) {
		boolean included = includes.isEmpty() || includes.stream().anyMatch(include -> include.matcher(path).matches());
		return included && excludes.stream().noneMatch(exclude -> exclude.matcher(path).matches());
	}
}
