/*
 * Maintains test-impact data for a commit. Impacted tests are first refreshed from the test
 * execution and execution unit deltas. When method infos changed and the parents carry coverage
 * partitions, it then updates the coverage-unit-to-methods mapping, persists method id mappings,
 * and records the updated tests in the change index for this commit. Finally it refreshes impacted
 * tests from the method changes. The mapping update strategy depends on how many parent revisions
 * the commit has, and the mapping must be stored before impacted tests read it.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Calculates and persists impacted tests for a given commit.
 */
public class TestImpactSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * Holds one index per parent revision; its size selects the single or multi parent strategy
	 * and profiling label.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndices;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CoverageUnitToMethodsMapIndex> parentCoverageUnitToMethodsMapIndices;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta testExecutionIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExecutionUnitIndex executionUnitIndex;

	@DeltaSource(ExecutionUnitIndex.class)
	private KeyDelta executionUnitIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIdIndex> parentMethodIdIndices;

	@Override
	public void execute() throws StorageException {
		// Union of the coverage partitions of all parent mapping indices.
		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();

		// Skip update if no coverage data present
		if (mergedPartitionsOfAllParents.isEmpty() && coverageUnitToMethodsMapIndex.getPartitions().isEmpty()) {
			// Nothing is done when neither the parents nor the current mapping index has any
			// coverage partition.
			return;
		}

		ImpactedTestsIndexUpdater impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(impactedTestsIndex);
		// This runs whenever coverage exists, even if no method info changed.
		impactedTestsIndexUpdater.updateTestAndExecutionUnits(testExecutionIndex, testExecutionIndexDelta,
				executionUnitIndex, executionUnitIndexDelta);

		// do not calculate any updates if no content changed
		if (!methodInfoIndexDelta.isEmpty() && !mergedPartitionsOfAllParents.isEmpty()) {
			startProfiling("TestsToMethodsMapping update");

			MethodIdMapper methodIdMapper = new MethodIdMapper(methodIdIndex, parentMethodIdIndices, methodInfoIndex);
			// The mapper must be initialized from the method info delta and parent indices before
			// the strategy uses it.
			MethodIdMappingUpdater.initMethodIdMapper(methodIdMapper, getSchedulingCommit(), methodInfoIndexDelta,
					methodInfoIndex,
					parentMethodInfoIndices);

			TestsToMethodsMappingUpdateStrategyBase updateStrategy = getTestsToMethodsMappingUpdateStrategy(
					methodIdMapper);
			Set<PartitionAndPath> updatedTests = updateStrategy.calculateUpdateAndStore(coverageUnitToMethodsMapIndex);
			// Parent partitions are added after the calculation, so the current index then covers
			// every partition known to any parent.
			coverageUnitToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);

			// Persisting after the strategy keeps the method id mappings consistent with the
			// mapping just stored.
			methodIdMapper.persist();

			// Recording the tests here lets later merge commits compute their test delta from the
			// change index.
			storeUpdatedTestsInChangeIndex(updatedTests);

			endProfiling("TestsToMethodsMapping update");

			startProfiling("ImpactedTestsIndex update");
			// Only the first parent's mapping is passed as the previous state, even for commits
			// with several parents.
			impactedTestsIndexUpdater.updateMethodInfos(parentCoverageUnitToMethodsMapIndices.get(0),
					methodInfoIndexDelta, coverageUnitToMethodsMapIndex, methodIdMapper,
					getSchedulingCommit().getTimestamp());
			endProfiling("ImpactedTestsIndex update");

		}
	}

	/** Stores the updated tests in the {@link CoverageUnitChangeIndex}. */
	private void storeUpdatedTestsInChangeIndex(Collection<PartitionAndPath> updatedTests)
			throws StorageException {
		// Existing changes for this commit are extended instead of replaced, so tests recorded
		// earlier for the same commit are kept.
		CoverageUnitChangeEntry testChangeEntry = coverageUnitChangeIndex
				.getExistingOrEmptyEntry(getSchedulingCommit());
		testChangeEntry.addChangedTests(updatedTests);
		coverageUnitChangeIndex.setEntry(testChangeEntry);
	}

	private String getSectionNameForUpdateStrategy() {
		// Exactly one parent gives the single parent label; zero or several parents give the multi
		// parent label.
		if (parentMethodInfoIndices.size() == 1) {
			return "Single parent";
		} else {
			return "Multi parent";
		}
	}

	private void startProfiling(String section) {
		// The label is prefixed with the parent mode, such as "Single parent TestsToMethodsMapping
		// update", and endProfiling must build the same string to close the section.
		getProfilingMonitor().startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private void endProfiling(String section) {
		getProfilingMonitor().stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	/** Calculates a merged set of the partitions of all parent indices. */
	private Set<String> getMergedPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		for (CoverageUnitToMethodsMapIndex testsToMethodsMapIndex : parentCoverageUnitToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	/**
	 * Depending on whether the commit has a single or multiple parents a different mapping update strategy is used.
	 */
	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(
			MethodIdMapper methodIdUpdateMaps) throws StorageException {
		// A commit with exactly one parent needs only that parent's mapping and the method delta.
		if (parentMethodInfoIndices.size() == 1) {
			return new SingleParentUpdateStrategy(methodInfoIndexDelta, parentCoverageUnitToMethodsMapIndices.get(0),
					methodIdUpdateMaps);
		} else {
			// With several parents, the commit must carry its parents so that the test delta since
			// their merge base can be computed.
			CCSMAssert.isTrue(getSchedulingCommit() instanceof ParentedCommitDescriptor,
					"Commit is expected to be of type ParentedCommitDescriptor when Synchronizer is triggered for multiple parents.");

			startProfiling("MergeBase calculation");
			// The test delta comes from the commit descriptors and the change index entries
			// written by earlier runs of this step.
			List<PartitionAndPath> testDelta = TestDeltaCalculator.getTestDelta(
					(ParentedCommitDescriptor) getSchedulingCommit(), commitDescriptorIndex, coverageUnitChangeIndex);
			endProfiling("MergeBase calculation");

			return new MultipleParentUpdateStrategy(methodInfoIndexDelta, parentCoverageUnitToMethodsMapIndices,
					methodIdUpdateMaps, testDelta);
		}
	}
}
