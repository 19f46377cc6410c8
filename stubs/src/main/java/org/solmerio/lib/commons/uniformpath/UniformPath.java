// Stand-in for the host engine's org.solmerio.lib.commons.uniformpath.UniformPath (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;

/**
 * A uniform path: the project-wide path of a resource, segments separated by '/'. Paths below a root other than
 * code start with the root's marker segment (e.g. "-test-").
 */
public final class UniformPath implements Serializable, Comparable<UniformPath> {

	private static final long serialVersionUID = 1L;

	/** The path in its string form. */
	private final String path;

	/** Creates the path from its string form. */
	/* package */ UniformPath(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath && path.equals(((UniformPath) other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public int compareTo(UniformPath other) {
		return path.compareTo(other.path);
	}

	/** Returns the string form of the path. */
	@Override
	public String toString() {
		return path;
	}
}
