package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Update the coverable and test-covered methods partition. */
public class MethodCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/**
	 * {@describe.inc}
	 * 
	 * <p>
	 * Name of the partition that contains the number of methods in each file
	 * that contain at least one coverable line.
	 */
	public static final String COVERABLE_METHODS_PARTITION = "test-coverable-methods";

	/**
	 * {@describe.inc}
	 * 
	 * <p>
	 * Name of the partition that contains for each file the number of methods
	 * with at least one fully or partially covered line.
	 */
	public static final String COVERED_METHODS_PARTITION = "test-covered-methods";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup) throws StorageException {
		// Each entry pairs a path with its line coverage, and elements below are looked up in the
		// same order, so index i refers to one file throughout.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, true);
		List<TokenElementInfo> elements = contentIndex.getValues(coverageInfos.extractFirstList());

		PairList<String, Double> coverableMethodsData = new PairList<>();
		PairList<String, Double> coveredMethodsData = new PairList<>();

		for (int i = 0; i < coverageInfos.size(); ++i) {
			String uniformPath = coverageInfos.getFirst(i);
			TokenElementInfo element = elements.get(i);
			LineCoverageInfo coverage = coverageInfos.getSecond(i);

			insertMethodCoverage(uniformPath, element, coverage, coverableMethodsData, coveredMethodsData);
		}
		storeData(coverableMethodsData, coveredMethodsData, partitionGroup);
	}

	/** Inserts the number of coverable and covered methods */
	private static void insertMethodCoverage(String uniformPath, TokenElementInfo element, LineCoverageInfo coverage,
			PairList<String, Double> coverableMethodsData, PairList<String, Double> coveredMethodsData) {
		// Null entities, for example when the file could not be parsed, lead to 0 coverable and 0
		// covered methods rather than no entry.
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		int methodCount = 0;
		int coveredMethodCount = 0;
		if (entities != null) {
			// Only top-level methods are counted here; methods nested in other methods are not
			// counted separately.
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);
			// Partially covered lines count as covered, so a method with one partially hit line is
			// a covered method.
			Set<Integer> covered = CollectionUtils.unionSet(coverage.getFullyCoveredLines(),
					coverage.getPartiallyCoveredLines());
			Set<Integer> coverable = coverage.getAllCoverableLines();
			for (ShallowEntity method : methods) {
				// A covered method is also counted as coverable, which keeps covered never greater
				// than coverable for a file.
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

	/**
	 * Returns true if any line number of the method is contained in the given
	 * set of lines.
	 */
	private static boolean isAnyMethodLineContained(ShallowEntity method, Set<Integer> lines) {
		// Start and end lines are both inclusive; a method spanning lines 10 to 12 checks 10, 11
		// and 12.
		for (int line = method.getStartLine(); line <= method.getEndLine(); ++line) {
			if (lines.contains(line)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_METHODS_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_METHODS_PARTITION;
	}
}
