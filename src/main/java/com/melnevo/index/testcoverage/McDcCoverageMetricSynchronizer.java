package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fetches MC/DC coverage infos and stores the results in the corresponding file metric indices.
 */
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Error msg about skipped path within analyses. */
	private static final String MULTIPLE_PARTITIONS_ERROR =
			"Obtained MC/DC coverage from different partitions for the same files which is not supported. Only "
					+ "used value from one partition. Affected paths: ";

	/** Coverable partition name */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/** Covered partition name */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException {
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();

		List<String> uniformPathsToUpdate = new ArrayList<>(getUniformPathsToUpdate(probeCoverageDelta));
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(uniformPathsToUpdate, partitionGroup);

		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPathsToUpdate);

		// Works by position: uniformPathsToUpdate and elementInfos must stay in the same order and
		// length, so the list copy must not be reordered between building it and this loop.
		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			String uniformPath = uniformPathsToUpdate.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPathsToUpdate.get(i));
			TokenElementInfo elementInfo = elementInfos.get(i);

			// Files with no coverage but with content still get a coverable count and zero
			// covered, so they show up as uncovered rather than missing.
			if (coverageInfo == null) {
				// There was no coverage for that file, but maybe there are coverable mc/dc elements:
				if (elementInfo != null) {
					coverableMcDcData.add(uniformPath, getCoverableCount(elementInfo));
					coveredMcDcData.add(uniformPath, 0.0);
				}
				// else: we do not know anything about that file, add nothing.
			} else {
				// Measured coverage wins over the static analysis count; the analyzer is only run
				// when no coverage exists.
				coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
				coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
			}
		}
		storeData(coverableMcDcData, coveredMcDcData, partitionGroup);
	}

	/**
	 * Given a TokenElementInfo determines how many elements can be covered by MC/DC coverage.
	 */
	private static double getCoverableCount(TokenElementInfo elementInfo) {
		// A failed analysis counts as zero coverable elements, so one bad file cannot abort the
		// whole update.
		try {
			return new McDcCoverableAnalyzer().analyze(elementInfo).getCoverableCount();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not determine coverable MC/DC elements for " + elementInfo.getUniformPath() + ": " +
					e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Get coverage infos only for the partitions that were requested. If a path has coverage in multiple partitions,
	 * only the coverage of the first partition is used for the analysis. Therefore we log an error here.
	 *
	 * @return Map that contains for each file (represented by its uniform path) the first occurring coverage info
	 */
	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate,
			CoveragePartitionGroup partitionGroup) throws StorageException {
		Set<String> seenPaths = new HashSet<>();
		Set<String> uniformPathsWithMultiplePartitions = new HashSet<>();
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();

		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		// No matching partitions means every path falls back to the content-only branch in
		// updateCoverageMetrics.
		if (partitions.isEmpty()) {
			return coverageInfosByPath;
		}
		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage = probeCoverageIndex
				.getCoverageInfos(partitions, uniformPathsToUpdate);

		// Which partition counts as first depends on the key order of the returned map, so with
		// overlaps the chosen value is not fixed by this code.
		for (String partition : partitionsToPathsAndCoverage.keySet()) {
			for (String anUniformPathsToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = partitionsToPathsAndCoverage.get(partition).get(anUniformPathsToUpdate);
				if (coverageInfo == null) {
					continue; // No coverage for that path in that partition
				}

				// add returns false for a repeat, so only the first partition's info is kept and
				// later ones are collected for one combined error log.
				if (seenPaths.add(anUniformPathsToUpdate)) {
					// We are using the coverage for the first found partition only
					coverageInfosByPath.put(anUniformPathsToUpdate, coverageInfo);
				} else {
					// The path already got coverage from another partition
					uniformPathsWithMultiplePartitions.add(anUniformPathsToUpdate);
				}
			}
		}

		if (!uniformPathsWithMultiplePartitions.isEmpty()) {
			LOGGER.error(MULTIPLE_PARTITIONS_ERROR + uniformPathsWithMultiplePartitions);
		}

		return coverageInfosByPath;
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_PARTITION;
	}
}
