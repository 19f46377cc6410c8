package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which method call pattern (enclosing entities, name and parameter count, see
 * {@link MethodMatchRegion#getMethodCallPattern()}) of an old method became which one of its matched new method, so
 * calls of a moved method (e.g. into another namespace) can be recognized.
 */
public class MethodCallPatternMapping {

	/** The new call pattern by old call pattern. */
	private final Map<String, String> newPatternByOldPattern = new HashMap<>();

	/** Stores the mapping of the call pattern of the old method to that of the new one. */
	public void storeMapping(MethodMatchRegion oldRegion, MethodMatchRegion newRegion) {
		// A later mapping for the same old pattern replaces the earlier one.
		newPatternByOldPattern.put(oldRegion.getMethodCallPattern(), newRegion.getMethodCallPattern());
	}

	/**
	 * Returns whether a method called by the old qualified name (segments separated by
	 * {@link MethodMatchRegion#NAMESPACE_SEPARATOR}) became the method of the new qualified name.
	 */
	public boolean isMapped(String oldQualifiedName, String newQualifiedName) {
		for (Map.Entry<String, String> mapping : newPatternByOldPattern.entrySet()) {
			// The names are compared as suffixes of the patterns without their parameter count, so
			// a partly qualified name matches every pattern ending in it. Each call scans all
			// mappings.
			if (stripParameterCount(mapping.getKey()).endsWith(oldQualifiedName)
					&& stripParameterCount(mapping.getValue()).endsWith(newQualifiedName)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the call pattern without the parameter count at its end. */
	private static String stripParameterCount(String pattern) {
		// The parameter count is the last segment. A pattern without a separator is kept whole.
		int separator = pattern.lastIndexOf(MethodMatchRegion.NAMESPACE_SEPARATOR);
		if (separator < 0) {
			return pattern;
		}
		return pattern.substring(0, separator);
	}
}
