package com.melnevo.index.external.input;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Uses information on existing files to correct paths with incorrect
 * capitalization and to map paths to the best matching existing path.
 */
class PathCorrector {

	/** Looks up the best matching known path for an uploaded path. */
	private final IMatchingPathsLookup matchingPathsLookup;

	/**
	 * The paths in Melnevo.
	 * 
	 * @see #caseInsensitiveUniformPaths
	 */
	private final Set<String> knownUniformPaths;

	/**
	 * The paths in Melnevo, looked up case-insensitively; the contained paths
	 * are the actual paths in Melnevo.
	 */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	public PathCorrector(IMatchingPathsLookup matchingPathsLookup, List<String> knownUniformPaths) {
		this.matchingPathsLookup = matchingPathsLookup;
		// Copied into a set so that exact membership checks in correctCasing do not scan a list.
		this.knownUniformPaths = new HashSet<>(knownUniformPaths);
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
	}

	/**
	 * Corrects the capitalization of the given paths and maps each of them to
	 * the best matching known path.
	 */
	public Set<ImportInfoPath> correctPaths(Collection<String> uniformPaths) {
		Set<ImportInfoPath> correctedPaths = new HashSet<>();

		// Casing is corrected first, so both the skip checks and the lookup see the corrected
		// path.
		for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
			if (TestArtifactUtils.isTestArtifact(path) || path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME)
					|| ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				// Test artifact paths, processes and raw report paths skip matching and are kept as they are.
				correctedPaths.add(new ImportInfoPath(path, path));
				continue;
			}

			Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(path);
			// Each path is paired with its best known match, or with itself when the lookup finds
			// none.
			correctedPaths.add(new ImportInfoPath(path, lookedUpPath.orElse(path)));
		}

		return correctedPaths;
	}

	/**
	 * Corrects the path's casing if the path is not known exactly but a known
	 * path differs from it only in casing.
	 */
	private String correctCasing(String uniformPath) {
		// Test artifacts keep their casing; exactly known paths are returned unchanged even if
		// another path differs only in case.
		if (!TestArtifactUtils.isTestArtifact(uniformPath) && !knownUniformPaths.contains(uniformPath)
				&& caseInsensitiveUniformPaths.contains(uniformPath)) {
			return caseInsensitiveUniformPaths.get(uniformPath);
		}
		return uniformPath;
	}

}
