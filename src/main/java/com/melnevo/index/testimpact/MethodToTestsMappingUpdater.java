package com.melnevo.index.testimpact;

import com.google.common.collect.Sets;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Tracks necessary additions/removals of tests to {@link TestSet}s associated with a {@link MethodId}. Provides
 * functionality to write all changes to a provided map of method to tests mapping. Changes can either
 * {@link #markAsNewlyCoveredByTest(MethodId, PartitionAndTest)} or
 * {@link #markAsNoLongerCoveredByTest(MethodId, PartitionAndTest)}
 */
public class MethodToTestsMappingUpdater {

	/** All test entries that need to be added to a {@link TestSet} */
	private final SetMap<MethodId, PartitionAndTest> addedTestsByMethod = new SetMap<>();

	/** All test entries that need to be removed from a {@link TestSet} */
	private final SetMap<MethodId, PartitionAndTest> removedTestsByMethod = new SetMap<>();

	/** Marks the given {@code method} as newly covered by test {@code test} */
	public void markAsNewlyCoveredByTest(MethodId method, PartitionAndTest test) {
		// The same method and test pair may not be both added and removed, since applyTo would
		// then depend on the order of the add and remove steps.
		if (removedTestsByMethod.contains(method, test)) {
			throw new IllegalStateException(
					"Method " + method + " and " + test + " is already contained in the remove operations.");
		}
		addedTestsByMethod.add(method, test);
	}

	/** Marks the given {@code method} as not covered by test {@code test} anymore */
	public void markAsNoLongerCoveredByTest(MethodId method, PartitionAndTest test) {
		// This is the mirror of the check in markAsNewlyCoveredByTest.
		if (addedTestsByMethod.contains(method, test)) {
			throw new IllegalStateException(
					"Method " + method + " and " + test + " is already contained in the add operations.");
		}
		removedTestsByMethod.add(method, test);
	}

	/** Writes all tracked updates to the provided {@code methodToTestsMapping} */
	public void applyTo(Map<MethodId, TestSet> methodToTestsMapping) {
		// Only methods already present as keys in the map are updated; tracked changes for methods
		// that are missing from it are dropped. Removals are applied after additions.
		methodToTestsMapping.forEach((method, tests) -> {
			tests.addAll(addedTestsByMethod.getCollectionOrEmpty(method));
			tests.removeAll(removedTestsByMethod.getCollectionOrEmpty(method));
		});
	}

	/**
	 * Returns the method for which {@link TestSet}s need to be updated, either because tests were added or removed.
	 */
	public Set<MethodId> getAffectedMethods() {
		// This is a live view of both key sets, so later marks also show up in it.
		return Sets.union(addedTestsByMethod.getKeys(), removedTestsByMethod.getKeys());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
