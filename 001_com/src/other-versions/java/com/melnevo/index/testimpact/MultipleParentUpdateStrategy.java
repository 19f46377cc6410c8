package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates the {@link TestsToMethodsMapIndex} mapping when there are multiple previous {@link TestsToMethodsMapIndex}s to
 * rely on. This traverses all upcoming tests for the upcoming {@link TestsToMethodsMapIndex} and checks if there is
 * prior traversal data available for this tests. If there is it loads the corresponding
 * {@link MethodSet} for this tests from the given parent {@link TestsToMethodsMapIndex} and transforms the loaded
 * MethodSet to reflect the current state of methods.
 */
public class MultipleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/** Maximum number of tests processed per chunk. */
	public static final int MAX_TEST_CHUNKS = 100;

	/**
	 * The parent {@link TestsToMethodsMapIndex}s which will be traversed to extract data belonging to the updated
	 * {@link TestsToMethodsMapIndex}
	 */
	private final List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices;

	/**
	 * Parent indices passed to this mapper match the positions in parentTestsToMethodsMapIndices.
	 */
	private final MethodIdMapper methodIdUpdateMaps;
	private final List<PartitionAndTest> testDelta;

	/** Holds the updates for all tests which were added/changed by the current Melnevo version. */
	private final Map<MethodId, TestSet> mappingUpdater = new HashMap<>();

	/**
	 * Creates a new instance
	 * 
	 * @param methodInfoIndex
	 *            latest {@link MethodInfoIndex} which holds the information of the unchanged methods contained in the
	 *            previous {@link MethodInfoIndex} and the new methods which were introduced in the current version.
	 * @param methodInfoIndexDelta
	 *            {@link KeyDelta} for the {@link MethodInfoIndex} which specifies which methods were added, removed and
	 *            changed.
	 * @param parentTestsToMethodsMapIndices
	 *            {@link TestsToMethodsMapIndex}s holding information of the head version and the versions which were
	 *            merged into HEAD.
	 * @param methodIdUpdateMaps
	 *            maps old {@link MethodId}s to new {@link MethodId}s
	 * @param testDelta
	 *            contains all tests which have been added, deleted or changed since the last Melnevo snapshot
	 */
	MultipleParentUpdateStrategy(
			MethodInfoIndex methodInfoIndex,
			KeyDelta methodInfoIndexDelta,
			List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices,
			MethodIdMapper methodIdUpdateMaps,
			List<PartitionAndTest> testDelta
			) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		this.testDelta = testDelta;
	}

	@Override
	public Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex)
			throws StorageException {
		Set<PartitionAndTest> updatedTests = new HashSet<>();

		// Process the test delta in chunks of limited size
		List<List<PartitionAndTest>> testDeltaChunks = Lists.partition(testDelta, MAX_TEST_CHUNKS);
		for (List<PartitionAndTest> testDeltaChunk : testDeltaChunks) {
			Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMappingForChunk(testDeltaChunk);
			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(
					mappingUpdater,
					false,
					methodIdUpdateMaps.getDeletedMethodIds(0),
					updatedTestsToMethodsMapping
					);

			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			updatedTests.addAll(update.testToMethodLocations.keySet());
		}

		// Deleted locations are removed only once, after all chunks have been stored.
		testsToMethodsMapIndex.removeMethodLocations(methodIdUpdateMaps.getDeletedMethodIds(0));
		return updatedTests;
	}

	private Map<PartitionAndTest, MethodSet> mergeTestToMethodsMappingForChunk(List<PartitionAndTest> testDeltaChunk)
			throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();
		for (int parentIndex = 0; parentIndex < parentTestsToMethodsMapIndices.size(); parentIndex++) {
			Map<PartitionAndTest, MethodSet> methodsCoveredByTests = parentTestsToMethodsMapIndices.get(parentIndex)
					.getTestEntries(testDeltaChunk);

			// Parent method ids must be turned into current ids before the parents are merged, so
			// that the same method from two parents gets the same id.
			applyMethodLocationKeyChanges(parentIndex, methodsCoveredByTests.values());

			// Entries from the first parent go straight in and are not recorded in mappingUpdater;
			// only methods coming from later parents are recorded.
			if (parentIndex == 0) {
				// Initially we add the complete TestsToMethodsMapIndex of the first parent
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				// For all subsequent parents we merge the covered methods into the existing entries
				methodsCoveredByTests.forEach((test, methods) -> updateMethodSet(updatedTestsToMethodsMapping, test, methods));
			}
		}
		return updatedTestsToMethodsMapping;
	}

	private void applyMethodLocationKeyChanges(int parentIndex, Collection<MethodSet> coveredMethodSets)
			throws StorageException {
		for (MethodSet parentMethodSet : coveredMethodSets) {
			parentMethodSet
					.transform(parentMethodId -> methodIdUpdateMaps.translateToNewMethodId(parentIndex, parentMethodId));
		}
	}

	/**
	 * Updates an existing {@link MethodSet} with a new one. If there is a conflict, the methods of both sets are
	 * merged.
	 */
	private void updateMethodSet(Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping, PartitionAndTest test,
			MethodSet methodSet) {
		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			updatedTestsToMethodsMapping.put(test, methodSet);
			for (MethodId method : methodSet) {
				TestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new TestSet());
				partitionAndTests.add(test);
			}
			return;
		}

		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);
		// These are the methods the later parent covers that the merged result does not have yet;
		// only these need new entries from method to tests.
		MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(methodSet, updatedMethodSet);
		for (MethodId method : newlyExecutedMethods) {
			TestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new TestSet());
			partitionAndTests.add(test);
		}
		if (!newlyExecutedMethods.isEmpty()) {
			// merge keeps the older timestamp and adds methodSet's methods into updatedMethodSet
			// itself.
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}
	}
}
