package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Turns the test-wise coverage of an upload session into line coverage of the covered files: the coverage of all
 * tests is collected while the session's reports are processed (batch by batch) and stored into the session as line
 * coverage infos at the end, so the results of the covered files can then be built from it.
 */
public class TestWiseToLineCoverageIntegrator {

	/** The session index the line coverage is stored in. */
	private final ExternalAnalysisImportSessionIndex sessionIndex;

	/** Maps the covered files' paths to the paths in the project. */
	private final PathCorrector pathCorrector;

	/** The line coverage collected so far, by uniform path of the covered file. */
	private final Map<String, LineCoverageInfo> lineCoverageByPath = new HashMap<>();

	/** Constructor. */
	public TestWiseToLineCoverageIntegrator(ExternalAnalysisImportSessionIndex sessionIndex,
			PathCorrector pathCorrector) {
		this.sessionIndex = sessionIndex;
		this.pathCorrector = pathCorrector;
	}

	/** Adds the line coverage of the test-wise coverage in the given import infos to the collected coverage. */
	public void convertTestWiseCoverageToLineCoverage(List<ExternalAnalysisImportInfos> importInfos) {
		for (ExternalAnalysisImportInfos infos : importInfos) {
			for (ExternalAnalysisImportInfoMultiFileRangeCoverage coverage : infos
					.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
				// All reports and batches accumulate in this one map; only persistState clears it,
				// so coverage of a file from several calls ends up under one path key.
				coverage.appendLineCoverageTo(lineCoverageByPath);
			}
		}
	}

	/**
	 * Stores the collected line coverage into the session (merged with what the session holds for the files) and
	 * returns the paths of the covered files, whose results must be built anew. The collected coverage is cleared.
	 */
	public Set<ImportInfoPath> persistState(ExternalAnalysisSessionInfo session) throws StorageException {
		// With nothing collected, the session index is not written and an immutable empty set is
		// returned.
		if (lineCoverageByPath.isEmpty()) {
			return Collections.emptySet();
		}
		List<ExternalAnalysisImportInfos> newInfos = new ArrayList<>();
		for (Map.Entry<String, LineCoverageInfo> entry : lineCoverageByPath.entrySet()) {
			// One import info per covered file, each wrapped in its own
			// ExternalAnalysisImportInfos.
			ExternalAnalysisImportInfoLineCoverage info = new ExternalAnalysisImportInfoLineCoverage(entry.getKey(),
					entry.getValue());
			newInfos.add(new ExternalAnalysisImportInfos(info));
		}
		// This runs before clearing, so a StorageException here leaves the collected coverage in
		// place for a later call.
		sessionIndex.insertAndMergeImportInfos(session, newInfos);
		// The paths are taken from the key set before the map is cleared on the next line.
		Set<ImportInfoPath> paths = pathCorrector.correctPaths(lineCoverageByPath.keySet());
		lineCoverageByPath.clear();
		return paths;
	}
}
