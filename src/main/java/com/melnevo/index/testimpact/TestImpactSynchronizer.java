/*
 * Analysis step that keeps the impact indices in line with a commit's method changes and test
 * executions. execute first feeds test executions into the impacted-tests index. If methods
 * changed and parents have partitions, it builds a method ID mapper, picks a single- or
 * multi-parent strategy by parent count, stores the rewritten mapping, records the changed tests
 * for the commit, and updates the impacted tests from the method changes. One mapper instance is
 * initialised once, passed to both updates and persisted after the mapping update.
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
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Step to synchronize impact-related indices, so that test impact analysis can
 * be performed on said indices.
 */
public class TestImpactSynchronizer extends AnalysisStepBase {

	/**
	 * None of the annotated fields are assigned in this class; the annotations declare how each
	 * index or delta is accessed, and execute uses them as already set.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndices;

	@DeltaSource(value = MethodInfoIndex.class)
	private KeyDelta methodInfoIndexDelta;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TestsToMethodsMapIndex testsToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@DeltaSource(value = TestExecutionIndex.class)
	private KeyDelta testExecutionIndexDelta;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIdIndex> parentMethodIdIndices;

	public void execute() throws StorageException {
		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();
		// Nothing to do when neither any parent nor this commit's mapping index has a partition.
		if (mergedPartitionsOfAllParents.isEmpty() && testsToMethodsMapIndex.getPartitions().isEmpty()) {
			return;
		}

		ImpactedTestsIndexUpdater impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(impactedTestsIndex);
		// Runs before the next check, so test executions are recorded even when no method changed.
		impactedTestsIndexUpdater.updateTestExecutions(testExecutionIndex, testExecutionIndexDelta);

		// Without a method delta there is nothing to remap, and without parent partitions there is
		// no parent mapping to carry over.
		if (methodInfoIndexDelta.isEmpty() || mergedPartitionsOfAllParents.isEmpty()) {
			return;
		}

		startProfiling("TestsToMethodsMapping update");
		MethodIdMapper methodIdMapper = new MethodIdMapper(methodIdIndex, parentMethodIdIndices, methodInfoIndex);
		// Must run before the strategy is built, since SingleParentUpdateStrategy queries this
		// mapper for affected parent methods and their new IDs.
		MethodIdMappingUpdater.initMethodIdMapper(methodIdMapper, getSchedulingCommit(), methodInfoIndexDelta,
				methodInfoIndex, parentMethodInfoIndices);

		TestsToMethodsMappingUpdateStrategyBase updateStrategy = getTestsToMethodsMappingUpdateStrategy(methodIdMapper);

		Set<PartitionAndTest> updatedTests = updateStrategy.calculateUpdateAndStore(testsToMethodsMapIndex);
		testsToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);

		methodIdMapper.persist();

		storeUpdatedTestsInChangeIndex(updatedTests);

		endProfiling("TestsToMethodsMapping update");

		startProfiling("ImpactedTestsIndex update");
		// The first parent's mapping index is passed whether the commit has one parent or several.
		impactedTestsIndexUpdater.updateMethodInfos(parentTestsToMethodsMapIndices.get(0), methodInfoIndexDelta,
				testsToMethodsMapIndex, methodIdMapper, getSchedulingCommit().getTimestamp());
		endProfiling("ImpactedTestsIndex update");
	}

	private void storeUpdatedTestsInChangeIndex(Collection<PartitionAndTest> updatedTests) throws StorageException {
		// Any existing entry for the scheduling commit is extended, not replaced, so tests
		// recorded earlier for the same commit are kept.
		TestChangeEntry testChangeEntry = testwiseCoverageChangeIndex.getExistingOrEmptyEntry(getSchedulingCommit());
		testChangeEntry.addChangedTests(updatedTests);
		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
	}

	/**
	 * Prefix for every profiling section name, chosen by the same parent-count test as the update
	 * strategy.
	 */
	private String getSectionNameForUpdateStrategy() {
		if (parentMethodInfoIndices.size() == 1) {
			return "Single parent";
		}
		return "Multi parent";
	}

	/**
	 * start and end build the name the same way, so both calls for one section string refer to the
	 * same section, e.g. "Single parent ImpactedTestsIndex update".
	 */
	private void startProfiling(String section) {
		getProfilingMonitor().startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private void endProfiling(String section) {
		getProfilingMonitor().stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private Set<String> getMergedPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		// Union of all parent partitions; a partition shared by several parents appears once.
		for (TestsToMethodsMapIndex testsToMethodsMapIndex : parentTestsToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(
			MethodIdMapper methodIdUpdateMaps) throws StorageException {
		if (parentMethodInfoIndices.size() == 1) {
			return new SingleParentUpdateStrategy(methodInfoIndexDelta, parentTestsToMethodsMapIndices.get(0),
					methodIdUpdateMaps);
		}

		// Any parent count other than one reaches this point, and the test delta below needs the
		// commit to carry its parents.
		CCSMAssert.isTrue(getSchedulingCommit() instanceof ParentedCommitDescriptor,
				"Commit is expected to be of type ParentedCommitDescriptor when Synchronizer is triggered for multiple parents.");
		startProfiling("MergeBase calculation");
		List<PartitionAndTest> testDelta = TestDeltaCalculator.getTestDelta((ParentedCommitDescriptor) getSchedulingCommit(),
				commitDescriptorIndex, testwiseCoverageChangeIndex);
		endProfiling("MergeBase calculation");

		return new MultipleParentUpdateStrategy(methodInfoIndexDelta, parentTestsToMethodsMapIndices,
				methodIdUpdateMaps, testDelta);
	}
}
