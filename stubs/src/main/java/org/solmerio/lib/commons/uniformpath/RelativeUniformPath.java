// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.RelativeUniformPath (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A uniform path relative to another one: a list of segments, which may contain "." and "..". */
public final class RelativeUniformPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The segments. */
	private final List<String> segments;

	/** Creates the relative path. */
	/* package */ RelativeUniformPath(List<String> segments) {
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
	}

	/** Creates the relative path from the given segments, each of which may hold several '/'-separated ones. */
	public static RelativeUniformPath of(String... segments) {
		List<String> result = new ArrayList<>();
		for (String segment : segments) {
			result.addAll(split(segment));
		}
		return new RelativeUniformPath(result);
	}

	/** Returns the segments. */
	public List<String> getSegments() {
		return segments;
	}

	/** Returns the path with the (already escaped) segments appended. */
	public RelativeUniformPath addSuffix(String... suffixSegments) {
		List<String> result = new ArrayList<>(segments);
		result.addAll(Arrays.asList(suffixSegments));
		return new RelativeUniformPath(result);
	}

	/** Returns the absolute path this path leads to from the base path. */
	public UniformPath resolveAgainstAbsolutePath(UniformPath base) {
		return base.resolve(this);
	}

	/** Splits a path at each '/' not escaped by a backslash, dropping empty segments. */
	/* package */ static List<String> split(String path) {
		List<String> result = new ArrayList<>();
		for (String segment : Arrays.asList(path.split("(?<!\\\\)/"))) {
			if (!segment.isEmpty()) {
				result.add(segment);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RelativeUniformPath && segments.equals(((RelativeUniformPath) other).segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	/** Returns the segments joined by '/'. */
	@Override
	public String toString() {
		return String.join("/", segments);
	}
}
