package com.melnevo.index.testimpact;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** The {@link TestDetails} of the tests of each partition, keyed by {@code partition##test}. */
@Index(name = TestDetailsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestDetailsIndex extends SerializationBasedValueIndexBase<TestDetails> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-details";

	/** Creates the index on the given store. */
	public TestDetailsIndex(IStore store) {
		super(store);
	}

	/** Returns the details of the tests, null where a test has none. */
	public List<TestDetails> getTestDetails(List<PartitionAndPath> tests) throws StorageException {
		// Keys are built with PartitionAndPath.toString(), the same form setTestDetails writes.
		// The result follows the order of tests.
		return getValues(CollectionUtils.map(tests, PartitionAndPath::toString));
	}

	/** Returns the partitions that have tests. */
	public Set<String> getPartitions() throws StorageException {
		// A partition has one key per test, so the TreeSet is used to keep each partition once, in
		// sorted order.
		Set<String> partitions = new TreeSet<>();
		for (String key : getAllKeys()) {
			partitions.add(PartitionIndexBase.splitKey(key).getPartition());
		}
		return partitions;
	}

	/** Returns the uniform paths and details of the tests of the partition. */
	public PairList<String, TestDetails> getPathsAndTestDetailValues(String partition) throws StorageException {
		PairList<String, TestDetails> result = new PairList<>();
		// The separator is appended so that partition "a" does not match keys of partition "ab".
		getEntriesStartingWith(partition + PartitionIndexBase.KEY_SEPARATOR)
				.forEach((key, details) -> result.add(PartitionIndexBase.splitKey(key).getUniformPath(), details));
		return result;
	}

	/** Stores the details of the tests (by uniform path) of the partition, as last changed in the commit. */
	public void setTestDetails(String partition, CommitDescriptor lastChangedCommit,
			PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		PairList<String, TestDetails> keysAndDetails = new PairList<>(uniformPathsAndTestDetails.size());
		uniformPathsAndTestDetails.forEach((uniformPath, details) -> {
			// This changes the caller's TestDetails instances, not copies of them.
			details.setLastChangedTimestamp(lastChangedCommit.getTimestamp());
			keysAndDetails.add(new PartitionAndPath(partition, uniformPath).toString(), details);
		});
		// All entries are written in a single setValues call.
		setValues(keysAndDetails);
	}
}
