package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step to compute the coverable and covered branches for artifacts referenced in coverage index. Coverable and
 * covered branches are stored in the 'partitions' {@value #COVERABLE_BRANCHES_PARTITION} and
 * {@value #COVERED_BRANCHES_PARTITION}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Default name of the partition containing the number of coverable branches */
	public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

	/** Default name of the partition containing the number of covered branches */
	public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

	/** Mapping uniform path -> Info */
	private final Map<String, CoverableBranchAnalyzer.CoverableBranchInfo> branchCoverage = Collections
			.synchronizedMap(new HashMap<String, CoverableBranchAnalyzer.CoverableBranchInfo>());

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// Branch infos for all changed paths must be in branchCoverage before super.execute()
		// runs, because updateCoverageMetrics reads them; the batches run in parallel, which is
		// why the map is synchronized.
		executeInParallelBatches(getDeltaKeys(), (batch) -> collectBranchCoverage(batch));
		super.execute();
	}

	/** Loads coverable and covered branches for given list of uniform paths. */
	private void collectBranchCoverage(List<String> uniformPaths) throws StorageException {

		// Entries can be null for paths with no content, such as paths that only appear in the
		// line coverage delta; these and languages without branch support are skipped and later
		// fall back to the single-branch estimate.
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(uniformPaths, false);
		for (TokenElementInfo tokenElement : tokenElementInfos) {
			if (tokenElement == null
					|| !ConditionalStatementSubtypes.supportsLanguageForBranchCoverage(tokenElement.getLanguage())) {
				continue;
			}
			// A failure for one file is logged and skipped so that the rest of the batch is still
			// analyzed; that path then falls back to the estimate as well.
			try {
				CoverableBranchAnalyzer.CoverableBranchInfo branchInfo = CoverableBranchAnalyzer
						.getBranchInfo(tokenElement);
				branchCoverage.put(tokenElement.getUniformPath(), branchInfo);
			} catch (SolmeRioException e) {
				LOGGER.error(
						"Could not determine branch info for " + tokenElement.getUniformPath() + ": " + e.getMessage(),
						e);
			}
		}
	}

	/** Returns the list of all uniformPaths that need processing. */
	private List<String> getDeltaKeys() {

		// Paths whose content changed or whose coverage changed both need fresh branch infos; the
		// union removes duplicates before batching.
		List<String> lineCoverageChangedKeys = lineCoverageUniformPathDelta.getAddedOrChangedKeysAsStrings();
		return new ArrayList<>(CollectionUtils.unionSet(contentDelta.getAddedOrChangedKeysAsStrings(),
				lineCoverageChangedKeys));
	}

	/**
	 * Update Coverable branches and covered branches for the given partition group and the uniform paths that changed.
	 */
	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> pathsToUpdate)
			throws StorageException {
		// Method-accurate coverage is excluded because the number of covered branches is derived
		// from covered lines.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false,
				pathsToUpdate);
		PairList<String, Double> coverableBranchesData = new PairList<>();
		PairList<String, Double> coveredBranchesData = new PairList<>();

		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			calculateBranchCoverage(coverageInfoPair.getFirst(), coverageInfoPair.getSecond(), coverableBranchesData,
					coveredBranchesData);
		}

		storeData(coverableBranchesData, coveredBranchesData, partitionGroup);
	}

	/**
	 * Calculate the number of coverable branches and covered branches and add the result to the given
	 * {@link PairList coverableBranchesData} and {@link PairList coveredBranchesData}.
	 */
	private void calculateBranchCoverage(String uniformPath, LineCoverageInfo lineCoverageInfo,
			PairList<String, Double> coverableBranchesData, PairList<String, Double> coveredBranchesData) {

		CoverableBranchAnalyzer.CoverableBranchInfo coverableBranchInfo = branchCoverage.get(uniformPath);
		// The map holds no entry for unsupported languages, failed analyses or files without
		// content.
		if (coverableBranchInfo == null) {
			// no coverable branches found, so no branch counts as covered
			coveredBranchesData.add(uniformPath, 0.0);
			// If we have coverage for a line but could not find coverable branches, there is probably something wrong
			// with parsing wherefore we pretend to have at least one coverable branch
			// The min() ensures that coverable branches never exceed coverable lines
			coverableBranchesData.add(uniformPath, (double) Math.min(1, lineCoverageInfo.getCoverableLines()));
			return;
		}

		List<CodeBranch> coverableBranchInfos = coverableBranchInfo.getCodeBranches();
		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(lineCoverageInfo,
				coverableBranchInfos);
		int coveredBranchCount = converter.calculateNumberOfCoveredBranches();

		int coverableBranchCount = coverableBranchInfos.size();
		// Only C++ paths under the coverable volume filter adjust the count against coverable
		// lines, so covered branches are still counted over all branches.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
			coverableBranchCount = BranchCoverageToCoverableLinesAdjuster
					.calculateAdjustedCoverableBranchCount(coverableBranchInfos, lineCoverageInfo);
		}

		// Raising coverable to covered keeps the stored ratio at or below 100%; for example 5
		// covered and 4 coverable are stored as 5 and 5.
		if (coveredBranchCount > coverableBranchCount) {
			LOGGER.error("Branch coverage error for " + uniformPath + ": coveredBranchCount = " + coveredBranchCount
					+ " coverableBranchCount = " + coverableBranchCount);
			coverableBranchCount = coveredBranchCount;
		}
		coverableBranchesData.add(uniformPath, (double) coverableBranchCount);
		coveredBranchesData.add(uniformPath, (double) coveredBranchCount);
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
