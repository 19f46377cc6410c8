// Stand-in for the host engine's org.solmerio.engine.index.repository.svn.SvnExternalTarget (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.svn;

/** Helpers for the target paths of SVN externals (and other SVN paths). */
public class SvnExternalTarget {

	private SvnExternalTarget() {
		// static helpers only
	}

	/** Returns the path without leading and trailing slashes, e.g. "trunk" for "/trunk/". */
	public static String trimSlashes(String path) {
		int start = 0;
		int end = path.length();
		while (start < end && path.charAt(start) == '/') {
			start++;
		}
		while (end > start && path.charAt(end - 1) == '/') {
			end--;
		}
		return path.substring(start, end);
	}
}
