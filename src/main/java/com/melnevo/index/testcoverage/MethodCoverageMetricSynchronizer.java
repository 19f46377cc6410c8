/*
 * Derives per-file method coverage from line coverage. For each path whose line coverage needs
 * updating, it pairs the coverage with the file's parsed content and counts methods that touch a
 * coverable or covered line. The base class then stores both counts in the partition group's
 * partitions.
 */
package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Calculates the number of covered methods based on line coverage information. */
public class MethodCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Partition name constant */
	public static final String COVERABLE_METHODS_PARTITION = "test-coverable-methods";

	/** Partition name constant */
	public static final String COVERED_METHODS_PARTITION = "test-covered-methods";

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup) throws StorageException {

		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, true);
		// The loop reads this list with the same index i as coverageInfos, so its entries must be
		// in the same order as the paths.
		List<TokenElementInfo> elements = contentIndex.getValues(coverageInfos.extractFirstList());

		PairList<String, Double> coverableMethodsData = new PairList<>();
		PairList<String, Double> coveredMethodsData = new PairList<>();

		for (int i = 0; i < coverageInfos.size(); i++) {
			String uniformPath = coverageInfos.getFirst(i);
			TokenElementInfo element = elements.get(i);
			LineCoverageInfo coverage = coverageInfos.getSecond(i);

			insertMethodCoverage(uniformPath, element, coverage, coverableMethodsData, coveredMethodsData);
		}
		storeData(coverableMethodsData, coveredMethodsData, partitionGroup);
	}

	/**
	 * Counts the coverable and covered methods of the given {@link TokenElementInfo} and adds the counts to the given
	 * data lists.
	 */
	private static void insertMethodCoverage(String uniformPath, TokenElementInfo element, LineCoverageInfo coverage,
			PairList<String, Double> coverableMethodsData, PairList<String, Double> coveredMethodsData) {

		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		int methodCount = 0;
		int coveredMethodCount = 0;
		// Without parsed entities, both counts stay 0 and are still stored for the path.
		if (entities != null) {
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);
			// Partially covered lines count as covered, so touching any executed line marks a
			// method covered.
			Set<Integer> covered = CollectionUtils.unionSet(coverage.getFullyCoveredLines(),
					new Collection[] { coverage.getPartiallyCoveredLines() });
			Set<Integer> coverable = coverage.getAllCoverableLines();

			for (ShallowEntity method : methods) {
				if (isAnyMethodLineContained(method, covered)) {
					methodCount++;
					coveredMethodCount++;
				} else if (isAnyMethodLineContained(method, coverable)) {
					methodCount++;
				}
			}
		}
		coverableMethodsData.add(uniformPath, (double) methodCount);
		coveredMethodsData.add(uniformPath, (double) coveredMethodCount);
	}

	/** Check if any line of a {@link ShallowEntity} is included in a set of lines */
	private static boolean isAnyMethodLineContained(ShallowEntity method, Set<Integer> lines) {
		// Both the start line and the end line are checked, and each line in the method's range is
		// looked up.
		for (int line = method.getStartLine(); line <= method.getEndLine(); line++) {
			if (lines.contains(line)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_METHODS_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_METHODS_PARTITION;
	}
}
