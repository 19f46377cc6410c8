/*
 * Computes two metrics per updated file for each partition group: covered lines and coverable
 * lines. It reads the merged and corrected line coverage from the base class. It then hands both
 * lists to storeData, which writes them to the metrics index.
 */
package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Responsible for computing test coverage metrics based on line coverage
 * information and storing them in the
 * {@link org.solmerio.engine.index.resource.metrics.MetricsIndex}.
 */
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/**
	 * Name of the coverable lines partition.
	 */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/**
	 * Name of the covered lines partition.
	 */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException {
		// Passing false leaves method-accurate coverage out of the merge, so only line-accurate
		// data is counted here.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false);

		PairList<String, Double> coveredLinesData = new PairList<>();
		PairList<String, Double> coverableLinesData = new PairList<>();

		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			String uniformPath = coverageInfoPair.getFirst();

			coveredLinesData.add(uniformPath, coverageInfo.getCoveredLineCount());
			// The coverable line count is cast to double because the metrics index stores doubles.
			// For example, 40 coverable lines with 30 covered gives 30.0 and 40.0 for that path.
			coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
		}
		// If no file was updated, storeData returns without writing anything. A coverable
		// partition shared by several groups is written only once.
		storeData(coverableLinesData, coveredLinesData, partitionGroup);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		// When no group names are configured, execute pairs these defaults with the pattern ".*",
		// which matches every partition.
		return COVERABLE_LINES_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_LINES_PARTITION;
	}
}
