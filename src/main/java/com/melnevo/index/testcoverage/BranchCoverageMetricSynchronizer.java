package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.testcoverage.CoverableBranchAnalyzer.CoverableBranchInfo;

/**
 * Adds the following metrics to the compile index:
 *
 * <ul>
 * <li><code>test-covered-branches</code>: Amount (or weight) of covered branches per element</li>
 * <li><code>test-coverable-branches</code>: Total amount (or weight) of branches per element</li>
 * </ul>
 * The terms amount and weight depend on the calculation strategy (i.e. on the file type of an element).
 */
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Default name of the partition which is used to store the coverable branch
	 * volume of program elements. The name may be overriden by a subclass.
	 */
	public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

	/**
	 * Default name of the partition which is used to store the covered branch
	 * volume of program elements. The name may be overriden by a subclass.
	 */
	public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

	/** {@link CoverableBranchInfo} for each uniform path. */
	private final Map<String, CoverableBranchInfo> branchCoverage = new HashMap<>();

	@Override
	public void execute() throws StorageException {
		// Branch info is recomputed for files whose content changed and for files whose line
		// coverage changed, because either can change the branch metrics of that path.
		List<String> deltaKeys = getDeltaKeys();
		if (!deltaKeys.isEmpty()) {
			collectBranchCoverage(deltaKeys);
		}

		// The branch map must be filled before the base class runs, since the base execution calls
		// updateCoverageMetrics, which reads it.
		super.execute();
	}

	/** Collect all branch coverage for the files which changed. */
	private void collectBranchCoverage(List<String> uniformPaths)
			throws StorageException {
		// Paths absent from the content index yield null entries, which the loop below skips.
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(
				uniformPaths, false);
		CoverableBranchAnalyzer branchAnalyzer = new CoverableBranchAnalyzer();
		for (TokenElementInfo tokenElement : tokenElementInfos) {
			// Elements of languages without conditional-statement support get no branch info, so
			// they fall back to the line-based default later.
			if (tokenElement == null
					|| !ConditionalStatementSubtypes.supportsLanguage(tokenElement.getLanguage())) {
				continue;
			}
			try {
				CoverableBranchInfo branchInfo = branchAnalyzer
						.getBranchInfo(tokenElement);
				branchCoverage.put(tokenElement.getUniformPath(), branchInfo);
			} catch (SolmeRioException e) {
				LOGGER.error("Could not determine branch info for "
						+ tokenElement.getUniformPath() + ": "
						+ e.getMessage(), e);
			}
		}
	}

	/** Returns the delta keys, i.e. all changed or added files that need to be re-analyzed. */
	private List<String> getDeltaKeys()
			throws StorageException {
		List<String> lineCoverageChangedKeys = lineCoverageUniformPathDelta
				.getAddedOrChangedKeysAsStrings();
		// The union removes duplicates when a path appears in both deltas.
		return new ArrayList<String>(CollectionUtils.unionSet(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				lineCoverageChangedKeys));

	}

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup)
			throws StorageException {
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false);

		PairList<String, Double> coverableBranchesData = new PairList<String, Double>();
		PairList<String, Double> coveredBranchesData = new PairList<String, Double>();

		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos){
			calculateBranchCoverage(coverageInfoPair.getFirst(), coverageInfoPair.getSecond(), coverableBranchesData, coveredBranchesData);
		}

		storeData(coverableBranchesData, coveredBranchesData, partitionGroup);
	}

	/**
	 * Adds one coverable and one covered entry for the path, so both lists stay aligned with the
	 * line coverage infos.
	 */
	private void calculateBranchCoverage(String uniformPath, LineCoverageInfo lineCoverageInfo,
										 PairList<String, Double> coverableBranchesData,
										 PairList<String, Double> coveredBranchesData) {
		CoverableBranchInfo coverableBranchInfo = branchCoverage.get(uniformPath);
		// Without branch info the file counts as at most one coverable branch and zero covered
		// ones; e.g. 12 coverable lines give 1, 0 coverable lines give 0.
		if (coverableBranchInfo == null) {
			coveredBranchesData.add(uniformPath, 0.0);
			coverableBranchesData.add(uniformPath,
					(double) Math.min(1, lineCoverageInfo.getCoverableLines()));
			return;
		}
		List<CodeBranch> coverableBranchInfos = coverableBranchInfo.getCodeBranches();
		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(
				lineCoverageInfo, coverableBranchInfos);

		int coveredBranchCount = converter.calculateNumberOfCoveredBranches();
		int coverableBranchCount = coverableBranchInfos.size();

		// For C++ files selected by the volume filter, only branches touching lines that carry
		// line coverage are counted as coverable.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
			coverableBranchCount = BranchCoverageToCoverableLinesAdjuster.calculateAdjustedCoverableBranchCount(
					coverableBranchInfos, lineCoverageInfo);
		}

		// Covered must never exceed coverable; the coverable count is raised to the covered count
		// so the ratio stays at most 1, e.g. 5 covered of 4 becomes 5 of 5.
		if (coveredBranchCount > coverableBranchCount) {
			LOGGER.error("Branch coverage error for " + uniformPath
					+ ": coveredBranchCount = " + coveredBranchCount
					+ " coverableBranchCount = " + coverableBranchCount);
			coverableBranchCount = coveredBranchCount;
		}

		coverableBranchesData.add(uniformPath, 
				(double) coverableBranchCount);
		coveredBranchesData.add(uniformPath,
				(double) coveredBranchCount);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_BRANCHES_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_BRANCHES_PARTITION;
	}

}
