package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Update methods for the {@link ImpactedTestsIndex}.
 */
public class ImpactedTestsIndexUpdater {

	/** The {@link ImpactedTestsIndex} to apply the updates to. */
	private final ImpactedTestsIndex impactedTestsIndex;

	/** Constructor. */
	ImpactedTestsIndexUpdater(ImpactedTestsIndex impactedTestsIndex) {
		this.impactedTestsIndex = impactedTestsIndex;
	}

	/**
	 * Updates the impacted tests based on changed method infos.
	 *
	 * This can be changed, added or deleted methods.
	 */
	public void updateMethodInfos(TestsToMethodsMapIndex parentTestsToMethodsMapIndex, KeyDelta methodInfoIndexDelta,
			TestsToMethodsMapIndex testsToMethodsMapIndex, MethodIdMapper methodIdUpdateMaps, long commitTimestamp)
			throws StorageException {
		// Callers must only call this when the method info index actually changed.
		Preconditions.checkArgument(!methodInfoIndexDelta.isEmpty());
		Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();

		// As we will be updating the MethodIds in the ImpactReasons, we need to extract
		// all of them first, transform all method ids in them and re-insert them
		// afterwards
		for (ImpactReason impactReason : impactedTests.values()) {
			// Ids are translated to the new revision before any new reasons are merged. The
			// reasons added below already use new ids, so translating them again would be wrong.
			impactReason.transform(method -> methodIdUpdateMaps.translateToNewMethodId(0, method));
		}

		// If a method was removed and a test executed it, it is now impacted
		Set<PartitionAndTest> testsCoveringDeletion = getImpactedTestsFromIds(parentTestsToMethodsMapIndex,
				methodIdUpdateMaps.getDeletedMethodIds(0));
		// One deletion reason instance is shared by all these tests. This is why the map merge
		// copies instead of changing an input.
		ImpactReason deletionReason = ImpactReason.codeDeletionAt(commitTimestamp);
		mergeImpactedTests(impactedTests, testsCoveringDeletion, deletionReason);

		// If a method changed and a test executed it, it is now impacted
		SetMap<PartitionAndTest, MethodId> testToChangedMethods = getImpactedTestsForCodeChanges(
				testsToMethodsMapIndex, methodIdUpdateMaps);
		// Here coverage comes from the child index, because changed bodies are identified by their
		// child-revision ids.
		mergeImpactedTests(impactedTests, testToChangedMethods, commitTimestamp);
		// Every impacted test is written back, including those whose reasons only had their ids
		// translated.
		impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
	}

	/**
	 * Gets all tests that execute methods in the child revision which have changed
	 * compared to the parent revision.
	 */
	private static SetMap<PartitionAndTest, MethodId> getImpactedTestsForCodeChanges(
			TestsToMethodsMapIndex testsToMethodsMapIndex, MethodIdMapper methodIdUpdateMaps) throws StorageException {
		Set<MethodId> changedMethodIds = methodIdUpdateMaps.getMethodIdsInChildRevisionWithChangedMethodBody();
		Map<MethodId, TestSet> testsCoveringChange = testsToMethodsMapIndex
				.getTestsCoveringMethods(changedMethodIds);
		// Assemble a mapping from test to changed methods it covers
		SetMap<PartitionAndTest, MethodId> testToChangedMethods = new SetMap<>();
		testsCoveringChange.forEach((methodId, tests) -> {
			for (PartitionAndTest currentTest : tests) {
				testToChangedMethods.add(currentTest, methodId);
			}
		});
		return testToChangedMethods;
	}

	/**
	 * Gets the tests that execute the given methods.
	 */
	private static Set<PartitionAndTest> getImpactedTestsFromIds(TestsToMethodsMapIndex testsToMethodsMapIndex,
			Set<MethodId> methodIds) throws StorageException {
		// All partitions are searched, so a deletion impacts covering tests from any partition.
		Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
		return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, methodIds);
	}

	/** Adds to the impacted tests that have changed methods. */
	private static void mergeImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests,
			SetMap<PartitionAndTest, MethodId> testsToChangedMethods, long commitTimestamp) {
		for (PartitionAndTest currentTest : testsToChangedMethods.getKeys()) {
			ImpactReason currentTestImpactReason = ImpactReason.codeChangeAt(commitTimestamp,
					testsToChangedMethods.getCollection(currentTest));
			impactedTests.merge(currentTest, currentTestImpactReason, ImpactReason::merge);
		}
	}

	/** Merges the given impactReason into the impacted tests for all given tests. */
	private static void mergeImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests,
			Iterable<PartitionAndTest> tests, ImpactReason impactReason) {
		for (PartitionAndTest test : tests) {
			impactedTests.merge(test, impactReason, ImpactReason::merge);
		}
	}

	/** Updates the impacted tests based on added test executions. */
	public void updateTestExecutions(TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta)
			throws StorageException {
		if (testExecutionIndexDelta.isEmpty()) {
			return;
		}
		// Deleted executions drop the test from the impacted set entirely.
		impactedTestsIndex.removeTestsByKey(testExecutionIndexDelta.getDeletedKeysAsStrings());

		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(testExecutionIndexDelta.getAddedOrChangedKeysAsStrings());
		List<TestExecutionWithPartition> addedOrChangedTests = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);

		SetMap<ETestExecutionResult, PartitionAndTest> testsByResult = groupByResult(addedOrChangedTests);

		// A passing run clears the impact. This happens before the reload below, so those tests
		// are not written back.
		impactedTestsIndex.removeTests(testsByResult.getCollectionOrEmpty(ETestExecutionResult.PASSED));

		// Tests that neither passed nor were deleted keep their earlier reasons, and the new
		// result is merged into them.
		Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.SKIPPED),
				ImpactReason.testResultOf(ETestExecutionResult.SKIPPED));
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.IGNORED),
				ImpactReason.testResultOf(ETestExecutionResult.IGNORED));
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.ERROR),
				ImpactReason.testResultOf(ETestExecutionResult.ERROR));
		// FAILURE and ERROR are merged last. Because merge keeps the higher ordinal, the order of
		// these calls does not change the outcome.
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.FAILURE),
				ImpactReason.testResultOf(ETestExecutionResult.FAILURE));
		impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
	}

	/** Groups the tests by their execution result. */
	private static SetMap<ETestExecutionResult, PartitionAndTest> groupByResult(List<TestExecutionWithPartition> tests) {
		SetMap<ETestExecutionResult, PartitionAndTest> result = new SetMap<>();
		for (TestExecutionWithPartition test : tests) {
			result.add(test.getTestExecution().getResult(),
					PartitionAndTest.createFromTestId(test.getPartition(), test.getTestExecution().getUniformPath()));
		}
		return result;
	}
}
