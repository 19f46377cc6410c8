package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;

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
 * This strategy discovers changed methods in each parent index and uses all caused changes to update the tests-to-methods mapping.
 */
public class MultipleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * The maximum number of tests keys read from the TestMappingIndex at once. This is to limit memory usage when reading
	 * all test ids at once, which results in a {@link MethodSet} per {@link PartitionAndTest}.
	 */
	public static final int MAX_TEST_CHUNKS = 100;

	private final List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices;

	private final MethodIdMapper methodIdUpdateMaps;

	private final List<PartitionAndTest> testDelta;

	/**
	 * Collects, across chunks, the tests that newly cover each method because of a non-first
	 * parent; it is passed to every index update.
	 */
	private final Map<MethodId, TestSet> mappingUpdater = new HashMap<>();

	/**
	 * Constructor.
	 */
	MultipleParentUpdateStrategy(KeyDelta methodInfoIndexDelta, List<TestsToMethodsMapIndex> parentTestsToMethodsMapIndices,
								 MethodIdMapper methodIdUpdateMaps,
								 List<PartitionAndTest> testDelta) {
		super(methodInfoIndexDelta);

		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		this.testDelta = testDelta;
	}

	@Override
	public Set<PartitionAndTest> calculateUpdateAndStore(TestsToMethodsMapIndex testsToMethodsMapIndex) throws StorageException {
		Set<PartitionAndTest> updatedTests = new HashSet<>();
		// Processes the test delta in chunks of MAX_TEST_CHUNKS tests, e.g. 250 tests give chunks
		// of 100, 100 and 50, which bounds how many MethodSets are in memory at once.
		List<List<PartitionAndTest>> testDeltaChunks = Lists.partition(testDelta, MAX_TEST_CHUNKS);
		for (List<PartitionAndTest> testDeltaChunk : testDeltaChunks) {
			Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMappingForChunk(testDeltaChunk);

			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(mappingUpdater, false,
					methodIdUpdateMaps.getDeletedMethodIds(0), updatedTestsToMethodsMapping);
			testsToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			updatedTests.addAll(update.testToMethodLocations.keySet());
		}

		// clear all remaining deleted ids
		testsToMethodsMapIndex.removeMethodLocations(methodIdUpdateMaps.getDeletedMethodIds(0));
		return updatedTests;
	}

	/**
	 * Merges the test mapping for a chunk of the test delta.
	 */
	private Map<PartitionAndTest, MethodSet> mergeTestToMethodsMappingForChunk(List<PartitionAndTest> testDeltaChunk) throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();
		for (int parentIndex = 0; parentIndex < parentTestsToMethodsMapIndices.size(); parentIndex++) {

			Map<PartitionAndTest, MethodSet> methodsCoveredByTests = parentTestsToMethodsMapIndices.get(parentIndex).getTestEntries(testDeltaChunk);
			// Rewrites each parent MethodSet in place into ids of the current revision, so sets
			// from different parents can be merged.
			applyMethodLocationKeyChanges(parentIndex, methodsCoveredByTests.values());

			if (parentIndex == 0) {
				// Parent 0's sets form the base; later parents only add methods to them.
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				methodsCoveredByTests.forEach((test, methods) ->
						updateMethodSet(updatedTestsToMethodsMapping, test, methods)
				);
			}
		}
		return updatedTestsToMethodsMapping;
	}

	/**
	 * Translates all {@link MethodId}s in the given {@link MethodSet}s to map to the current revision.
	 */
	private void applyMethodLocationKeyChanges(int parentIndex, Collection<MethodSet> coveredMethodSets) throws StorageException {
		for (MethodSet parentMethodSet : coveredMethodSets) {
			parentMethodSet.transform(parentMethodId -> methodIdUpdateMaps.translateToNewMethodId(parentIndex, parentMethodId));
		}
	}

	/**
	 * Merges the given test-to-method mapping into the given updated tests-to-methods map. This is done by either
	 * adding a new entry or by merging the given new method set into an existing method set.
	 */
	private void updateMethodSet(Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping, PartitionAndTest test,
			MethodSet methodSet) {
		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			// If a test is completely unknown and new, we just add it to the update mapping
			updatedTestsToMethodsMapping.put(test, methodSet);

			// Every method of a test that only a later parent knows is new for that test and is
			// recorded in mappingUpdater.
			for (MethodId method : methodSet) {
				TestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new TestSet());
				partitionAndTests.add(test);
			}
			return;
		}

		// Get the known methods of the current revision that the test was executed on
		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);

		// Calculate all methods executed by the test in this parent revision that are not yet in the updated method set
		MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(methodSet, updatedMethodSet);

		// Only methods missing from the current set are recorded, so methods already covered
		// through an earlier parent are not added twice.
		for (MethodId method : newlyExecutedMethods) {
			TestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new TestSet());
			partitionAndTests.add(test);
		}

		// The merged set is stored only when this parent adds methods; otherwise the existing set
		// stays.
		if (!newlyExecutedMethods.isEmpty()) {
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}
	}
}
