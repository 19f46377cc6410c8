/*
 * Maps uniform paths from imported data onto paths known to the system. Casing is fixed first
 * against a list of known paths. Test artifacts, process paths and raw report paths are then kept
 * as they are, and every other path is resolved through the matching-paths lookup, falling back to
 * itself. Each result pairs the casing-corrected path with its resolved path.
 */
package com.melnevo.index.external.input;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Helps to correct the paths of imported data */
/* package */ class PathCorrector {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IMatchingPathsLookup matchingPathsLookup;

	/**
	 * The exact set and the case-insensitive set are built from the same list; together they show
	 * whether a path differs from a known one only by case.
	 */
	private final Set<String> knownUniformPaths;

	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	public PathCorrector(IMatchingPathsLookup matchingPathsLookup, List<String> knownUniformPaths) {
		this.matchingPathsLookup = matchingPathsLookup;
		this.knownUniformPaths = new HashSet<>(knownUniformPaths);
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
	}

	/**
	 * If the lookup throws, the error is logged and that path is left out of the result entirely
	 * rather than kept uncorrected.
	 */
	public Set<ImportInfoPath> correctPaths(Collection<String> uniformPaths) {
		Set<ImportInfoPath> correctedPaths = new HashSet<>();
		for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
			if (TestArtifactUtils.isTestArtifact(path) || path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME)
					|| ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				correctedPaths.add(new ImportInfoPath(path, path));
				continue;
			}

			try {
				Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(path);
				correctedPaths.add(new ImportInfoPath(path, lookedUpPath.orElse(path)));
			} catch (StorageException e) {
				LOGGER.error("Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
			}
		}
		return correctedPaths;
	}

	/**
	 * Returns the input unchanged when it is a test artifact, an exact known path, or has no
	 * case-insensitive match. Otherwise it returns the spelling stored in the set; for example,
	 * "src/foo.java" becomes "src/Foo.java" if only the latter is known.
	 */
	private String correctCasing(String uniformPath) {
		if (TestArtifactUtils.isTestArtifact(uniformPath) || knownUniformPaths.contains(uniformPath)
				|| !caseInsensitiveUniformPaths.contains(uniformPath)) {
			return uniformPath;
		}
		return caseInsensitiveUniformPaths.get(uniformPath);
	}
}
