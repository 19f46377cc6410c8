/*
 * Rewrites the tests-to-methods mapping for a commit with one parent, starting from the parent
 * method IDs that the mapper reports as updated or deleted. calculateUpdateAndStore finds the
 * tests covering those methods in the parent index and walks them in chunks. For each chunk it
 * translates the methods each test covers to their new IDs and stores them with the re-keyed
 * method-to-tests mapping. The helpers only read the parent index; storing and removing the old
 * method locations happen in calculateUpdateAndStore.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * For commits with only a single parent:
 * Update tests that are affected. All methods without mapped tests or
 * explicitly deleted methods are transformed via methodIdUpdateMaps.
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {
	/**
	 * Chunk size for Lists.partition: 25 affected tests become chunks of 10, 10 and 5, so each
	 * store call carries at most 10 tests.
	 */
	private static final int MAX_TEST_CHUNKS = 10;
	private final TestsToMethodsMapIndex parentTestsToMethodsMapIndex;
	private final MethodIdMapper methodIdUpdateMaps;

	SingleParentUpdateStrategy(KeyDelta methodInfoIndexDelta, TestsToMethodsMapIndex parentTestsToMethodsMapIndex,
			MethodIdMapper methodIdUpdateMaps) {
		super(methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
	}

	@Override
	public Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException {
		List<MethodId> affectedParentMethodIds = methodIdUpdateMaps.getUpdatedAndDeletedParentMethodIds(0);

		List<TestSet> testsCoveringAffectedMethods = parentTestsToMethodsMapIndex
				.getTestsCoveringMethods(affectedParentMethodIds);
		// One test may cover several affected methods, so distinct keeps each test in only one
		// chunk.
		List<PartitionAndTest> affectedTests = testsCoveringAffectedMethods.stream().flatMap(TestSet::stream)
				.distinct().collect(Collectors.toList());

		// Splitting affected tests in smaller sets
		List<List<PartitionAndTest>> affectedTestsPartitions = Lists.partition(affectedTests, MAX_TEST_CHUNKS);

		Set<PartitionAndTest> updatedTests = new HashSet<>();
		for (List<PartitionAndTest> affectedTestsPartition : affectedTestsPartitions) {
			// Only tests whose covered methods changed under the mapping land in this map, so the
			// returned set holds those tests, not every affected one.
			Map<PartitionAndTest, MethodSet> updatedTestToMethods = getUpdatedTestToMethodsMapping(methodIdUpdateMaps,
					affectedTestsPartition);
			// This mapping is built from all affected parent methods and their covering tests, not
			// from the current chunk.
			Map<MethodId, TestSet> updatedMethodsToTests = getUpdatedMethodToTestsMapping(affectedParentMethodIds,
					testsCoveringAffectedMethods, methodIdUpdateMaps);

			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(updatedMethodsToTests, true,
					affectedParentMethodIds, updatedTestToMethods);
			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);

			updatedTests.addAll(updatedTestToMethods.keySet());
		}
		// affected parent methods are no longer valid and therefore need to be
		// deleted from locations table
		testsToMethodsMapIndex.removeMethodLocations(affectedParentMethodIds);

		return updatedTests;
	}

	private Map<PartitionAndTest, MethodSet> getUpdatedTestToMethodsMapping(MethodIdMapper methodLocationMapper,
			List<PartitionAndTest> affectedTestsPartition) throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestToMethods = new HashMap<>();
		List<MethodSet> affectedMethodsCoveredByTests = parentTestsToMethodsMapIndex
				.getMethodSetsCoveredBy(affectedTestsPartition);

		// Tests and method sets are paired by position, so getMethodSetsCoveredBy must return one
		// entry per test in the same order; updateTestToMethods skips a null entry.
		CollectionUtils.forEachWithException(affectedTestsPartition, affectedMethodsCoveredByTests,
				(affectedTest, coveredMethods) -> updateTestToMethods(methodLocationMapper, updatedTestToMethods,
						affectedTest, coveredMethods));

		return updatedTestToMethods;
	}

	private static void updateTestToMethods(MethodIdMapper methodLocationMapper,
			Map<PartitionAndTest, MethodSet> updatedTestToMethods, PartitionAndTest test, MethodSet coveredMethods)
			throws StorageException {
		if (coveredMethods == null) {
			return;
		}
		// transform maps each covered method through the mapper; the set is recorded for the test
		// only when transform returns true.
		boolean hadChanges = coveredMethods
				.transform(m -> methodLocationMapper.translateToNewMethodId(0, m));
		if (hadChanges) {
			updatedTestToMethods.put(test, coveredMethods);
		}
	}

	private static Map<MethodId, TestSet> getUpdatedMethodToTestsMapping(List<MethodId> affectedParentMethods,
			List<TestSet> testsCoveringAffectedMethods, MethodIdMapper methodLocationKeysToMove)
			throws StorageException {
		Map<MethodId, TestSet> updatedMethodsToTests = new HashMap<>();
		CollectionUtils.forEachWithException(affectedParentMethods, testsCoveringAffectedMethods,
				(affectedParentMethod, testsCoveringAffectedMethod) -> {
					if (testsCoveringAffectedMethod == null) {
						return;
					}
					Optional<MethodId> newMethodId = methodLocationKeysToMove.translateToNewMethodId(0, affectedParentMethod);
					// Methods with no translation, or whose ID translates to itself, are left out;
					// only moved methods get an entry under their new ID.
					if (newMethodId.isPresent() && !affectedParentMethod.equals(newMethodId.get())) {
						// If two old methods translate to the same new ID, computeIfAbsent gives
						// them one shared set that collects the tests of both.
						TestSet testList = updatedMethodsToTests.computeIfAbsent(newMethodId.get(), key -> new TestSet());
						testList.addAll(testsCoveringAffectedMethod);
					}
				});
		return updatedMethodsToTests;
	}
}
