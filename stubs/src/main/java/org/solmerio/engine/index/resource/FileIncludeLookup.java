// Stand-in for the host engine's org.solmerio.engine.index.resource.FileIncludeLookup (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Resolves the names in C/C++ include directives to the uniform paths of the included files. */
public class FileIncludeLookup {

	/** Finds the known paths a path (suffix) matches. */
	private final IMatchingPathsLookup pathLookup;

	/** Creates the lookup over the known paths. */
	public FileIncludeLookup(IMatchingPathsLookup pathLookup) {
		this.pathLookup = pathLookup;
	}

	/**
	 * Resolves the include like a compiler: relative to the including file's directory, then relative to each of the
	 * include directories (both as uniform paths, which must exist).
	 */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(String includedName,
			String includingUniformPath, List<String> includeDirectories) {
		return resolveIncludeToUniformPathWithCStandardLookup(includedName, includingUniformPath, includeDirectories,
				false);
	}

	/** As {@link #resolveIncludeToUniformPathWithCStandardLookup(String, String, List)}, optionally ignoring case. */
	public Optional<String> resolveIncludeToUniformPathWithCStandardLookup(String includedName,
			String includingUniformPath, List<String> includeDirectories, boolean ignoreCase) {
		List<String> candidates = new ArrayList<>();
		candidates.add(UniformPathUtils.resolveRelativePath(UniformPathUtils.getParentPath(includingUniformPath),
				includedName));
		for (String directory : includeDirectories) {
			candidates.add(UniformPathUtils.resolveRelativePath(directory, includedName));
		}
		for (String candidate : candidates) {
			Optional<String> match = pathLookup.lookupBestPath(candidate);
			if (match.isPresent()
					&& (ignoreCase ? match.get().equalsIgnoreCase(candidate) : match.get().equals(candidate))) {
				return match;
			}
		}
		return Optional.empty();
	}

	/** Resolves the include to the known path that best matches its name (by path suffix). */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(String includedName,
			String includingUniformPath) {
		return pathLookup.lookupBestPath(includedName);
	}

	/**
	 * As {@link #resolveIncludeToUniformPathWithHeuristic(String, String)}; unless case is ignored, the file name of
	 * the match must have the case of the included name.
	 */
	public Optional<String> resolveIncludeToUniformPathWithHeuristic(String includedName,
			String includingUniformPath, boolean ignoreCase) {
		String fileName = UniformPathUtils.getElementName(UniformPathUtils.cleanPath(includedName));
		return resolveIncludeToUniformPathWithHeuristic(includedName, includingUniformPath)
				.filter(match -> ignoreCase || UniformPathUtils.getElementName(match).equals(fileName));
	}
}
