package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates the {@link TestsToMethodsMapIndex} mapping if there is only one previous {@link TestsToMethodsMapIndex} to
 * rely on. This traverses the affected methods and gets all tests covering this method, and passes this list to the
 * parent {@link TestsToMethodsMapIndex} to load all covered methods for these tests. These loaded methods are updated
 * to the new method ids.
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/** Maximum number of tests processed per chunk. */
	private static final int MAX_TEST_CHUNKS = 10;

	/** The parent {@link TestsToMethodsMapIndex} which will be queried for missing data */
	private final TestsToMethodsMapIndex parentTestsToMethodsMapIndex;
	private final MethodIdMapper methodIdUpdateMaps;

	/**
	 * Creates a new instance
	 * 
	 * @param methodInfoIndex
	 *            latest {@link MethodInfoIndex} which holds the information of the unchanged methods contained in the
	 *            previous {@link MethodInfoIndex} and the new methods which were introduced in the current version.
	 * @param methodInfoIndexDelta
	 *            {@link KeyDelta} for the {@link MethodInfoIndex} which specifies which methods were added, removed and
	 *            changed.
	 * @param parentTestsToMethodsMapIndex
	 *            {@link TestsToMethodsMapIndex} of the previous version which we can use to restore existing data.
	 * @param methodIdUpdateMaps
	 *            maps old {@link MethodId}s to new {@link MethodId}s
	 */
	SingleParentUpdateStrategy(
			MethodInfoIndex methodInfoIndex,
			KeyDelta methodInfoIndexDelta,
			TestsToMethodsMapIndex parentTestsToMethodsMapIndex,
			MethodIdMapper methodIdUpdateMaps) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
	}

	@Override
	public Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException {
		// Get all tests which have to get reevaluated
		List<MethodId> affectedParentMethodIds = methodIdUpdateMaps.getUpdatedAndDeletedParentMethodIds(0);
		List<TestSet> testsCoveringAffectedMethods = parentTestsToMethodsMapIndex
				.getTestsCoveringMethods(affectedParentMethodIds);

		// distinct keeps each test once even when it covers several affected methods, so that it
		// is loaded only once.
		List<PartitionAndTest> affectedTests = testsCoveringAffectedMethods
				.stream()
				.filter(Objects::nonNull)
				.flatMap(TestSet::stream)
				.distinct()
				.collect(Collectors.toList());

		// Process the affected tests in chunks of limited size
		List<List<PartitionAndTest>> affectedTestsPartitions = Lists.partition(affectedTests, MAX_TEST_CHUNKS);

		Set<PartitionAndTest> updatedTests = new HashSet<>();
		for (List<PartitionAndTest> affectedTestsPartition : affectedTestsPartitions) {
			Map<PartitionAndTest, MethodSet> updatedTestToMethods = getUpdatedTestToMethodsMapping(
					methodIdUpdateMaps,
					affectedTestsPartition);

			// This does not depend on the chunk, so every chunk recomputes and stores the same
			// method-to-tests map.
			Map<MethodId, TestSet> updatedMethodsToTests = getUpdatedMethodToTestsMapping(
					affectedParentMethodIds,
					testsCoveringAffectedMethods,
					methodIdUpdateMaps);

			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(
					updatedMethodsToTests,
					true,
					affectedParentMethodIds,
					updatedTestToMethods);

			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			updatedTests.addAll(updatedTestToMethods.keySet());
		}

		testsToMethodsMapIndex.removeMethodLocations(affectedParentMethodIds);
		return updatedTests;
	}

	private Map<PartitionAndTest, MethodSet> getUpdatedTestToMethodsMapping(MethodIdMapper methodLocationMapper,
			List<PartitionAndTest> affectedTestsPartition) throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestToMethods = new HashMap<>();
		List<MethodSet> affectedMethodsCoveredByTests = parentTestsToMethodsMapIndex
				.getMethodSetsCoveredBy(affectedTestsPartition);

		// Assumes getMethodSetsCoveredBy returns one entry per test, in the same order as the
		// tests.
		CollectionUtils.forEachWithException(
				affectedTestsPartition,
				affectedMethodsCoveredByTests,
				(test, coveredMethods) -> updateTestToMethods(methodLocationMapper, updatedTestToMethods, test,
						coveredMethods));
		return updatedTestToMethods;
	}

	private static void updateTestToMethods(MethodIdMapper methodLocationMapper,
			Map<PartitionAndTest, MethodSet> updatedTestToMethods, PartitionAndTest test, MethodSet coveredMethods)
			throws StorageException {
		// A null entry is skipped and gives no update for the test.
		if (coveredMethods == null) {
			// No coverage data available for this test
			return;
		}
		// transform changes the loaded set in place; it is stored only if some id changed or was
		// dropped.
		boolean hadChanges = coveredMethods.transform(m -> methodLocationMapper.translateToNewMethodId(0, m));
		if (hadChanges) {
			updatedTestToMethods.put(test, coveredMethods);
		}
	}

	/**
	 * Gets the updated method to tests mapping by translating the old methods into the new methods
	 * 
	 * @param affectedParentMethods
	 *            the old method ids in the previous TestsToMethodsMapIndex
	 * @param testsCoveringAffectedMethods
	 *            list of all tests touching the old parent methods from the previous TestsToMethodsMapIndex
	 * @param methodLocationKeysToMove
	 *            contains all methods which have been moved to a new id in the current version
	 */
	private static Map<MethodId, TestSet> getUpdatedMethodToTestsMapping(
			List<MethodId> affectedParentMethods,
			List<TestSet> testsCoveringAffectedMethods,
			MethodIdMapper methodLocationKeysToMove)
			throws StorageException {
		Map<MethodId, TestSet> updatedMethodsToTests = new HashMap<>();

		CollectionUtils.forEachWithException(affectedParentMethods, testsCoveringAffectedMethods,
				(affectedParentMethod, testsCoveringAffectedMethod) -> {
					if (testsCoveringAffectedMethod == null) {
						// No tests known for this method
						return;
					}

					Optional<MethodId> newMethodId = methodLocationKeysToMove
							.translateToNewMethodId(0, affectedParentMethod);
					// Methods that were deleted, or whose id stayed the same, are skipped; only
					// moved methods get their tests copied over to the new id.
					if (newMethodId.isPresent() && !affectedParentMethod.equals(newMethodId.get())) {
						TestSet testList = updatedMethodsToTests.computeIfAbsent(newMethodId.get(),
								key -> new TestSet());
						testList.addAll(testsCoveringAffectedMethod);
					}
				});

		return updatedMethodsToTests;
	}

}
