// Stand-in for the host engine's org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.path_lookup;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Finds the uniform path in a project that best matches a path from an outside source (e.g. a report). */
public interface IMatchingPathsLookup {

	/** Returns the uniform path that best matches the path, if there is one. */
	Optional<String> lookupBestPath(String path);

	/**
	 * Returns the uniform path that best matches the path, if there is one and the plausibility check (if given)
	 * accepts it.
	 */
	default Optional<String> lookupBestPath(String path, @Nullable PathMatchingPlausibilityCheck plausibilityCheck) {
		Optional<String> bestPath = lookupBestPath(path);
		if (plausibilityCheck == null) {
			return bestPath;
		}
		return bestPath.filter(candidate -> plausibilityCheck.check(candidate, path));
	}
}
