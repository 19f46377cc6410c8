package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes line coverage information with the metrics index. Computes the covered and coverable volumes (for lines)
 * for a set of resources based on their coverage information in the {@link LineCoverageIndex} and the
 * {@link LineCoverageUniformPathDeltaIndex} (to determine what coverage information needs to be updated).
 */
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** The partition name for "test coverable lines", i.e. lines that where coverable by tests. */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/** The partition name for "test covered lines", i.e. lines that where covered by tests. */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException {
		// False excludes method-accurate coverage, since line metrics need line-precise data.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false);

		PairList<String, Double> coveredLinesData = new PairList<>();
		PairList<String, Double> coverableLinesData = new PairList<>();

		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			String uniformPath = coverageInfoPair.getFirst();
			// The covered value is passed through from the info as is, while the coverable count
			// is cast to a double because metric values are doubles.
			coveredLinesData.add(uniformPath, coverageInfo.getCoveredLines());
			coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
		}

		// Only the first group that stores data also writes the coverable partition.
		storeData(coverableLinesData, coveredLinesData, partitionGroup);
	}

	/** {@link CoverageMetricSynchronizerBase#getCoverablePartitionName()} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_LINES_PARTITION;
	}

	/** {@link CoverageMetricSynchronizerBase#getDefaultCoveredPartitionName()} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_LINES_PARTITION;
	}

}
