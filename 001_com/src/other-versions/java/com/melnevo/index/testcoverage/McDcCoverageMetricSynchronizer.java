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
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** {@link CoverageMetricSynchronizerBase} for MC/DC coverage. */
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** This class' logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** String to display when multiple partitions were found. */
	private static final String MULTIPLE_PARTITIONS_ERROR = "Obtained MC/DC coverage from different partitions for the "
			+ "same files which is not supported. Only used value from one partition. Affected paths: ";

	/**
	 * {@describe.inc}
	 * 
	 * <p>
	 * Name of the partition that contains the number of elements in each file
	 * for which MC/DC coverage information can be tracked.
	 */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/**
	 * {@describe.inc}
	 * 
	 * <p>
	 * Name of the partition that contains for each file the number of MC/DC
	 * elements covered by the tests.
	 */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation updates the MC/DC coverage partitions for the paths
	 * contained in the probe coverage delta.
	 */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup) throws StorageException {
		// Both lists receive one entry per path that gets data, in the same order, so coverable
		// and covered values stay paired by path when stored.
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();

		// Copied into a list so that path index i lines up with the element info at index i
		// returned by the content index.
		List<String> uniformPathsToUpdate = new ArrayList<>(getUniformPathsToUpdate(probeCoverageDelta));
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(uniformPathsToUpdate,
				partitionGroup);

		// Values come back in the order of the given paths; an entry is null when the path has no
		// content element, for example a deleted file.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPathsToUpdate);

		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			String uniformPath = uniformPathsToUpdate.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPathsToUpdate.get(i));
			TokenElementInfo elementInfo = elementInfos.get(i);
			// A path with neither coverage info nor a content element gets no entry at all, so no
			// metric is written for it.
			if (coverageInfo == null) {
				if (elementInfo != null) {
					// No coverage info for an existing file: compute the
					// coverable elements and treat none of them as covered.
					coverableMcDcData.add(uniformPath, getCoverableCount(elementInfo));
					coveredMcDcData.add(uniformPath, 0.0);
				}
			} else {
				// Reported probe counts take precedence over the analyzer; for example 12
				// coverable and 5 covered are stored as 12.0 and 5.0.
				coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
				coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
			}
		}

		storeData(coverableMcDcData, coveredMcDcData, partitionGroup);
	}

	/**
	 * Determines the number of coverable MC/DC elements of the given element,
	 * or 0 if that fails.
	 */
	private static double getCoverableCount(TokenElementInfo elementInfo) {
		try {
			// A failed analysis yields 0 coverable elements instead of aborting the whole update,
			// so one bad file does not block the others.
			return new McDcCoverableAnalyzer().analyze(elementInfo).getCoverableCount();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not determine coverable MC/DC elements for " + elementInfo.getUniformPath() + ": "
					+ e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Return all {@link ProbeCoverageInfo} for the given paths from the
	 * partitions of the given partition group.
	 */
	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate,
			CoveragePartitionGroup partitionGroup) throws StorageException {
		Set<String> seenPaths = new HashSet<>();
		Set<String> uniformPathsWithMultiplePartitions = new HashSet<>();
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();

		// Without any partition in this group there is nothing to look up, and every path falls
		// back to analyzer-based counts.
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return coverageInfosByPath;
		}

		// We assume that each partition of a group can have coverage
		// information of MC/DC coverage. However, setting the same coverage
		// information under the same path under different partitions is not
		// supported and will be detected here.
		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage = probeCoverageIndex
				.getCoverageInfos(partitions, uniformPathsToUpdate);
		for (String partition : partitionsToPathsAndCoverage.keySet()) {
			for (String anUniformPathsToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = partitionsToPathsAndCoverage.get(partition).get(anUniformPathsToUpdate);
				if (coverageInfo == null) {
					// no coverage info in this partition, continue to next file
					continue;
				}
				// The first partition seen wins for a path; which partition comes first depends on
				// the iteration order of the returned map's key set.
				if (seenPaths.add(anUniformPathsToUpdate)) {
					coverageInfosByPath.put(anUniformPathsToUpdate, coverageInfo);
				} else {
					uniformPathsWithMultiplePartitions.add(anUniformPathsToUpdate);
					// Only the first obtained coverage information for an
					// element is used.
				}
			}
		}

		// Conflicts are only logged once after the loop, listing all affected paths together.
		if (!uniformPathsWithMultiplePartitions.isEmpty()) {
			LOGGER.error(MULTIPLE_PARTITIONS_ERROR + uniformPathsWithMultiplePartitions);
		}
		return coverageInfosByPath;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_PARTITION;
	}

}
