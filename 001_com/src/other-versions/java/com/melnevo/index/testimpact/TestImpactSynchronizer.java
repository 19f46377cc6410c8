/*
 * Keeps test-impact data in step with a new commit. It first takes the union of the partitions in
 * all parent tests-to-methods mappings and stops if that union is empty; otherwise it records test
 * executions in the impacted tests index. Only when method infos changed does it do more: it
 * builds a method id mapper, lets a single- or multi-parent strategy recompute and store the
 * tests-to-methods mapping, persists the mapper, logs the updated tests in the testwise coverage
 * change index, and feeds the method delta into the impacted tests index. The mapper and the
 * chosen strategy are shared across these steps, so their order matters.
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
 * Updates the impacted tests index from the test executions and, for a non-empty delta in method infos, the
 * tests-to-methods mapping and the testwise coverage changes.
 */
public class TestImpactSynchronizer extends AnalysisStepBase {

	/** Input index with method infos. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * One index per parent revision; its size decides between the single-parent and the
	 * multi-parent path and also picks the profiling label.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndices;

	/** Input delta of the method info index. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoIndexDelta;

	/**
	 * Written by the update strategy, and afterwards given the merged partitions of all parents.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestsToMethodsMapIndex testsToMethodsMapIndex;

	/**
	 * The first entry is treated as the main parent, both by the single-parent strategy and by the
	 * impacted tests update.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/** Delta of the test execution index. */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta testExecutionIndexDelta;

	/**
	 * Output index to be updated
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	/**
	 * Written through the MethodIdMapper, which is persisted only after the mapping update has
	 * run.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIdIndex> parentMethodIdIndices;

	@Override
	public void execute() throws StorageException {
		// When this union is empty, even test executions are not recorded, because the method
		// returns before the updater is created.
		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();
		if (mergedPartitionsOfAllParents.isEmpty()) {
			// no parent has a test mapping, so there is nothing to update
			return;
		}

		ImpactedTestsIndexUpdater impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(
				getSchedulingCommit().getTimestamp(), impactedTestsIndex);
		// Test executions are recorded whether or not method infos changed.
		impactedTestsIndexUpdater.updateTestExecutions(testExecutionIndex, testExecutionIndexDelta);

		if (!methodInfoIndexDelta.isEmpty()) {
			startProfiling("TestsToMethodsMapping update");

			MethodIdMapper methodIdMapper =
					new MethodIdMapper(methodIdIndex, parentMethodIdIndices, methodInfoIndex);
			// The mapper must be initialised before the strategy is built, since the strategy and
			// the later impacted tests update both read it.
			MethodIdMappingUpdater.initMethodIdMapper(methodIdMapper, getSchedulingCommit(),
					methodInfoIndexDelta, methodInfoIndex, parentMethodInfoIndices);

			TestsToMethodsMappingUpdateStrategyBase updateStrategy =
					getTestsToMethodsMappingUpdateStrategy(methodIdMapper);
			Set<PartitionAndTest> updatedTests = updateStrategy.calculateUpdateAndStore(testsToMethodsMapIndex);
			// Partitions are added after the strategy has stored its results, so the new mapping
			// carries every partition that any parent had, including partitions without updated
			// tests.
			testsToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);
			methodIdMapper.persist();
			// These entries are what TestDeltaCalculator reads later, when a merge commit brings
			// this commit in through a non-first parent.
			storeUpdatedTestsInChangeIndex(updatedTests);

			endProfiling("TestsToMethodsMapping update");
			startProfiling("ImpactedTestsIndex update");

			// Compares against the first parent's mapping only; the freshly updated mapping and
			// the mapper supply the current state.
			impactedTestsIndexUpdater.updateMethodInfos(parentTestsToMethodsMapIndices.get(0),
					methodInfoIndexDelta, testsToMethodsMapIndex, methodIdMapper);

			endProfiling("ImpactedTestsIndex update");
		}
	}

	private void storeUpdatedTestsInChangeIndex(Collection<PartitionAndTest> updatedTests)
			throws StorageException {
		// This is a read-modify-write: tests already stored for this commit are kept, and the new
		// ones are added before the entry is written back.
		TestChangeEntry testChangeEntry =
				testwiseCoverageChangeIndex.getExistingOrEmptyEntry(getSchedulingCommit());
		testChangeEntry.addChangedTests(updatedTests);
		testwiseCoverageChangeIndex.setEntry(testChangeEntry);
	}

	/**
	 * The label depends only on the number of parent method info indices, so any count other than
	 * one, including zero, gives "Multi parent".
	 */
	private String getSectionNameForUpdateStrategy() {
		if (parentMethodInfoIndices.size() == 1) {
			return "Single parent";
		} else {
			return "Multi parent";
		}
	}

	/**
	 * Start and stop build the same name, for example "Single parent TestsToMethodsMapping
	 * update", so each pair of calls must pass the same section string.
	 */
	private void startProfiling(String section) {
		getProfilingMonitor().startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private void endProfiling(String section) {
		getProfilingMonitor().stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private Set<String> getMergedPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		for (TestsToMethodsMapIndex testsToMethodsMapIndex : parentTestsToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(
			MethodIdMapper methodIdUpdateMaps) throws StorageException {
		// With exactly one parent, no merge-base work is needed.
		if (parentMethodInfoIndices.size() == 1) {
			return new SingleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta,
					parentTestsToMethodsMapIndices.get(0), methodIdUpdateMaps);
		}

		// The cast below requires a scheduling commit that carries its parent list.
		CCSMAssert.isTrue(getSchedulingCommit() instanceof ParentedCommitDescriptor, "Commit is expected to be of "
				+ "type ParentedCommitDescriptor when Synchronizer is triggered for multiple parents.");

		// This section runs nested inside the outer TestsToMethodsMapping section, so the
		// profiling sections overlap here.
		startProfiling("MergeBase calculation");
		// Collects the tests changed or deleted in commits merged in through the non-first
		// parents; the multi-parent strategy receives these alongside all parent mappings.
		List<PartitionAndTest> testDelta =
				TestDeltaCalculator.getTestDelta((ParentedCommitDescriptor) getSchedulingCommit(),
						commitDescriptorIndex, testwiseCoverageChangeIndex);
		endProfiling("MergeBase calculation");

		return new MultipleParentUpdateStrategy(methodInfoIndex, methodInfoIndexDelta,
				parentTestsToMethodsMapIndices, methodIdUpdateMaps, testDelta);
	}

}
