// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPath (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A uniform path: the project-wide path of a resource. It has a type (code, tests, issues, ...) and a list of
 * segments below the type's root. In string form the segments are separated by '/', and paths of a type other than
 * code start with the type's prefix segment, e.g. "-test-/suite/test".
 */
public final class UniformPath implements Serializable, Comparable<UniformPath> {

	private static final long serialVersionUID = 1L;

	/** The types of uniform paths, each with its own root. */
	public enum EType {

		/** Source code (no prefix). */
		CODE(""),

		/** Files that are not code. */
		NON_CODE("-non-code-"),

		/** Test executions. */
		TEST("-test-"),

		/** Test implementations. */
		TEST_IMPLEMENTATION("-test-implementation-"),

		/** Test queries. */
		TEST_QUERY("-test-query-"),

		/** Issues. */
		ISSUES("-issues-"),

		/** Requirements. */
		REQUIREMENTS("-requirements-"),

		/** Specification items. */
		SPEC_ITEMS("-spec-items-"),

		/** Architectures. */
		ARCHITECTURE("-architectures-");

		/** The prefix segment of paths of this type. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix segment of paths of this type ("" for code). */
		public String getPrefix() {
			return prefix;
		}
	}

	/** The type of the path. */
	private final EType type;

	/** The segments below the type's root. */
	private final List<String> segments;

	/** Creates the path. */
	/* package */ UniformPath(EType type, List<String> segments) {
		this.type = type;
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	/** Returns the root path of the type. */
	public static UniformPath of(EType type) {
		return new UniformPath(type, Collections.emptyList());
	}

	/** Parses the string form of a uniform path. */
	public static UniformPath of(String uniformPath) {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** Returns the root of the code paths. */
	public static UniformPath codeRoot() {
		return of(EType.CODE);
	}

	/** Returns the root of the non-code paths. */
	public static UniformPath nonCodeRoot() {
		return of(EType.NON_CODE);
	}

	/** Returns the root of the test implementation paths. */
	public static UniformPath testImplementationRoot() {
		return of(EType.TEST_IMPLEMENTATION);
	}

	/** Returns the root of the test execution paths. */
	public static UniformPath testRoot() {
		return of(EType.TEST);
	}

	/** Escapes a segment so that the separator and the escape character in it do not split it. */
	public static String escapeSegment(String segment) {
		return segment.replace("\\", "\\\\").replace("/", "\\/");
	}

	/** Returns the type of the path. */
	public EType getType() {
		return type;
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is a test (execution) path. */
	public boolean isTestPath() {
		return type == EType.TEST;
	}

	/** Returns whether this is a test execution path. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST;
	}

	/** Returns whether this is a test implementation path. */
	public boolean isTestImplementationPath() {
		return type == EType.TEST_IMPLEMENTATION;
	}

	/** Returns whether this is a non-code path. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is the root of its type (no segments). */
	public boolean isRoot() {
		return segments.isEmpty();
	}

	/** Returns whether this is an issue path. */
	public boolean isIssuePath() {
		return type == EType.ISSUES;
	}

	/** Returns the last segment, or the type's prefix for a root. */
	public String getLastSegment() {
		if (segments.isEmpty()) {
			return type.getPrefix();
		}
		return segments.get(segments.size() - 1);
	}

	/** Returns the path without its last segment (a root is its own parent). */
	public UniformPath getParent() {
		if (segments.isEmpty()) {
			return this;
		}
		return new UniformPath(type, segments.subList(0, segments.size() - 1));
	}

	/** Returns the segments from the given index on (0 is the first segment below the root) as a relative path. */
	public RelativeUniformPath getSubPath(int beginIndex) {
		return new RelativeUniformPath(segments.subList(beginIndex, segments.size()));
	}

	/** Resolves the relative path against this path ("." stays, ".." goes up, but not above the root). */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		List<String> result = new ArrayList<>(segments);
		for (String segment : relativePath.getSegments()) {
			if ("..".equals(segment)) {
				if (!result.isEmpty()) {
					result.remove(result.size() - 1);
				}
			} else if (!".".equals(segment)) {
				result.add(segment);
			}
		}
		return new UniformPath(type, result);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UniformPath)) {
			return false;
		}
		UniformPath that = (UniformPath) other;
		return type == that.type && segments.equals(that.segments);
	}

	@Override
	public int hashCode() {
		return 31 * type.hashCode() + segments.hashCode();
	}

	@Override
	public int compareTo(UniformPath other) {
		return toString().compareTo(other.toString());
	}

	/** Returns the string form of the path, e.g. "-test-/suite/test" or "src/A.java". */
	@Override
	public String toString() {
		List<String> parts = new ArrayList<>();
		if (!type.getPrefix().isEmpty()) {
			parts.add(type.getPrefix());
		}
		parts.addAll(segments);
		return String.join("/", parts);
	}
}
