package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The tests that are impacted by changes since their last successful execution (changed or deleted covered code, or
 * a failed, skipped or ignored execution), each with its {@link ImpactReason}. Keyed by {@code partition##test}.
 */
@Index(name = ImpactedTestsIndex.INDEX_NAME)
public class ImpactedTestsIndex extends SerializationBasedValueIndexBase<ImpactReason> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "impacted-tests";

	/** Creates the index on the given store. */
	public ImpactedTestsIndex(IStore store) {
		super(store);
	}

	/** Returns all impacted tests with their reasons. */
	public Map<PartitionAndTest, ImpactReason> getAllImpactedTests() throws StorageException {
		Map<PartitionAndTest, ImpactReason> result = new HashMap<>();
		getAllEntries().forEach((key, reason) -> {
			// Reading relies on splitKey undoing the key format that PartitionAndTest.toString
			// writes in insertOrReplaceImpactedTests, so both must keep the same format.
			PartitionAndPath partitionAndPath = PartitionIndexBase.splitKey(key);
			result.put(new PartitionAndTest(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()),
					reason);
		});
		return result;
	}

	/** Stores the tests with their reasons, replacing earlier reasons of these tests. */
	public void insertOrReplaceImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests)
			throws StorageException {
		// Each test's key is its toString form. Tests already stored keep their entries unless
		// they appear in this map.
		PairList<String, ImpactReason> keysAndReasons = new PairList<>(impactedTests.size());
		impactedTests.forEach((test, reason) -> keysAndReasons.add(test.toString(), reason));
		setValues(keysAndReasons);
	}

	/** Removes the tests (they are no longer impacted). */
	public void removeTests(Collection<PartitionAndTest> tests) throws StorageException {
		removeValues(CollectionUtils.map(tests, PartitionAndTest::toString));
	}

	/** Removes the coverage units (tests) of the partitions. */
	public void removeCoverageUnits(List<PartitionAndPath> coverageUnits) throws StorageException {
		// These keys come from PartitionAndPath.toString. An entry stored by
		// insertOrReplaceImpactedTests is only removed if that string equals the PartitionAndTest
		// string for the same partition and path.
		removeValues(CollectionUtils.map(coverageUnits, PartitionAndPath::toString));
	}

	/** Removes the tests given by their keys ({@code partition##test}). */
	public void removeTestsByKey(Collection<String> keys) throws StorageException {
		// The keys are copied into a new list, so the caller's collection itself is not handed on
		// to removeValues.
		removeValues(new ArrayList<>(keys));
	}
}
