/*
 * Records which files each commit covered, as keys with empty values, and answers timestamp-range
 * statistics over them. addCoveredFiles writes one fixed-layout key per file through makeKey.
 * collectEntriesInRange scans a timestamp range, gathers the abbreviation indexes of all keys
 * first, resolves them in one batch, then decodes and filters each key; both
 * getTestSummaryStatistics overloads reduce that result to timestamp statistics. removeEntry
 * deletes by a timestamp-plus-branch prefix, and performRollback scans from the earliest rollback
 * timestamp and deletes keys newer than their branch's limit. The byte offsets 0, 8, 12 and 16 are
 * shared by makeKey, extractAbbreviationIndexesFromKey, decodeKey and performRollback, so a layout
 * change must touch all four.
 */
package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Test coverage delta index storing the covered files per commit. Each key has the following layout, with branch,
 * partition and uniform path stored as abbreviations:
 * <pre>
 * <code>timestamp, branch,partition,uniform_path</code>
 * </pre>
 * The value is an empty marker.
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME, options = { EStorageOption.ABBREVIATE_STRINGS,
		EStorageOption.COMMIT_ISOLATED })
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Index name. */
	public static final String INDEX_NAME = "test-delta";

	// Only the presence of a key carries information, so every entry gets this same empty value.
	private static final byte[] TESTED_MARKER_VALUE = new byte[0];

	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	// Builds the key from an 8-byte timestamp followed by 4-byte abbreviation indexes for branch,
	// partition and uniform path, matching the offsets 8, 12 and 16 read back elsewhere. Because
	// the timestamp is the key's first part, the range scans can select keys by timestamp bytes
	// alone.
	private static byte[] makeKey(StorageStringAbbreviator abbreviator, CommitDescriptor commit,
			PartitionAndPath partitionAndPath) throws StorageException {
		long timestamp = commit.getTimestamp();
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(timestamp);
		return ByteArrayUtils.concat(
				timestampBytes,
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(commit.getBranchName())),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partitionAndPath.getPartition())),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partitionAndPath.getUniformPath()))
		);
	}

	// Returns, per commit, the partition and path pairs of the scanned keys that pass
	// shouldInclude; a commit none of whose entries pass does not appear at all.
	private SetMap<CommitDescriptor, PartitionAndPath> collectEntriesInRange(long beginTimestamp,
			long endTimestamp, Predicate<PartitionAndPath> shouldInclude) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = new SetMap<>();

		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Range queries are switched on before each range scan and prefix removal in this class.
		store.setAllowRangeQueries(true);

		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		store.scanKeys(beginKey, endKey, callback);
		// A first pass collects every index into a set, so duplicates collapse and
		// buildUnabbreviationMap resolves all of them in a single call instead of once per key.
		Set<Integer> abbreviationIndexesToLookup = new HashSet<>();
		for (byte[] key : keys) {
			extractAbbreviationIndexesFromKey(key, abbreviationIndexesToLookup);
		}

		Map<Integer, String> lookupMap = abbreviator.buildUnabbreviationMap(abbreviationIndexesToLookup);
		for (byte[] key : keys) {
			Pair<CommitDescriptor, PartitionAndPath> decodedKey = decodeKey(lookupMap, key);
			PartitionAndPath partitionAndPath = decodedKey.getSecond();
			if (shouldInclude.test(partitionAndPath)) {
				pathsAndPartitionsByCommit.add(decodedKey.getFirst(), partitionAndPath);
			}
		}
		return pathsAndPartitionsByCommit;
	}

	// Reads the three abbreviation indexes at the same offsets that makeKey wrote them to.
	private static void extractAbbreviationIndexesFromKey(byte[] key, Set<Integer> indexesToLookup) {
		int branchIndex = ByteArrayUtils.getIntFromByteArray(key, 8);
		int partitionIndex = ByteArrayUtils.getIntFromByteArray(key, 12);
		int uniformPathIndex = ByteArrayUtils.getIntFromByteArray(key, 16);
		indexesToLookup.add(branchIndex);
		indexesToLookup.add(partitionIndex);
		indexesToLookup.add(uniformPathIndex);
	}

	// Rebuilds the commit from the branch index and the leading timestamp, and the partition and
	// path from the next two indexes, all resolved through the given lookup map.
	private static Pair<CommitDescriptor, PartitionAndPath> decodeKey(
			Map<Integer, String> abbrevationIndexToStringLookup, byte[] key) {
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, 0);
		int branchIndex = ByteArrayUtils.getIntFromByteArray(key, 8);
		int partitionIndex = ByteArrayUtils.getIntFromByteArray(key, 12);
		int uniformPathIndex = ByteArrayUtils.getIntFromByteArray(key, 16);
		return new Pair<>(
				new CommitDescriptor(abbrevationIndexToStringLookup.get(branchIndex), timestamp),
				new PartitionAndPath(
						abbrevationIndexToStringLookup.get(partitionIndex),
						abbrevationIndexToStringLookup.get(uniformPathIndex)
				)
		);
	}

	/** Adds the given covered files to the index. */
	public void addCoveredFiles(CommitDescriptor commit, List<PartitionAndPath> partitionAndUniformPaths)
			throws StorageException {
		// All keys are gathered first and written with a single put; paths repeated in the list
		// produce identical keys.
		PairList<byte[], byte[]> keysValues = new PairList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		for (PartitionAndPath partitionAndPath : partitionAndUniformPaths) {
			keysValues.add(makeKey(abbreviator, commit, partitionAndPath), TESTED_MARKER_VALUE);
		}
		store.put(keysValues);
	}

	/** Removes all covered files for the given commit from the index. */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		// The prefix is the timestamp plus the branch index, which every key of this commit shares
		// regardless of partition or path, so one prefix removal deletes all of them.
		long timestamp = commit.getTimestamp();
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(timestamp);
		int abbreviatedBranch = store.getAbbreviator().abbreviate(commit.getBranchName());
		store.setAllowRangeQueries(true);
		store.removeByPrefix(ByteArrayUtils.concat(timestampBytes, ByteArrayUtils.intToByteArray(abbreviatedBranch)));
	}

	/**
	 * Returns, for each of the given partitions, summary statistics over the timestamps of the commits in the given
	 * range that covered files of that partition matching the path filter.
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			List<String> partitions, Predicate<String> pathFilter) throws StorageException {
		// Collectors.toMap throws IllegalStateException on duplicate keys, so a partition named
		// twice fails here. A partition without matches keeps an empty statistics object with
		// count zero.
		Map<String, LongSummaryStatistics> result = partitions.stream().collect(Collectors
				.toMap(partitionName -> partitionName, partitionName -> new LongSummaryStatistics()));
		Set<String> uniquePartitions = result.keySet();
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp, partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath())
						&& uniquePartitions.contains(partitionAndPath.getPartition()));
		// Regroups commits by partition. With SetMap keeping sets, a commit that covered a.java
		// and b.java of partition P at timestamp 100 adds 100 to P's statistics once, not twice.
		SetMap<String, CommitDescriptor> commitsByPartition = new SetMap<>();
		pathsAndPartitionsByCommit.forEach(commitAndPartitonAndPathEntry -> commitAndPartitonAndPathEntry.getValue()
				.forEach(partitionAndPath -> commitsByPartition.add(partitionAndPath.getPartition(),
						commitAndPartitonAndPathEntry.getKey())));
		commitsByPartition.forEach(entry -> {
			LongSummaryStatistics summary = result.get(entry.getKey());
			entry.getValue().forEach(commit -> summary.accept(commit.getTimestamp()));
		});
		return result;
	}

	/**
	 * Returns summary statistics over the timestamps of the commits in the given range that covered files matching the
	 * path filter.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			Predicate<String> pathFilter) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp, partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath()));
		LongSummaryStatistics result = new LongSummaryStatistics();
		// Each commit with at least one matching path contributes its timestamp exactly once,
		// however many of its files matched.
		pathsAndPartitionsByCommit.getKeys().forEach(commit -> result.accept(commit.getTimestamp()));
		return result;
	}

	// Deletes entries whose timestamp is later than the limit given for their branch; branches
	// missing from the map keep all their entries. The early return is needed because min().get()
	// on an empty stream throws NoSuchElementException.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			return;
		}
		// The scan starts at the smallest limit over all branches, because no key to delete can
		// lie before it, and it runs with no end key.
		long beginTimestamp = timestampByBranch.values().stream().min(Long::compare).get();
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		List<byte[]> keysToDelete = new ArrayList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Inverting the branch-to-index map lets each scanned key be matched by its raw branch
		// index without resolving it to a string.
		Map<Integer, String> abbreviationToBranchMap = CollectionUtils
				.inverseMap(abbreviator.buildAbbreviationMap(timestampByBranch.keySet()));
		store.setAllowRangeQueries(true);
		store.scanKeys(beginKey, null, (key, value) -> {
			int branchIndex = ByteArrayUtils.getIntFromByteArray(key, 8);
			if (abbreviationToBranchMap.containsKey(branchIndex)) {
				long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, Long.BYTES));
				// Keys at or before the branch limit are kept: with a limit of 100, a key at 100
				// stays and a key at 101 is deleted.
				if (timestampByBranch.get(abbreviationToBranchMap.get(branchIndex)) >= timestamp) {
					return;
				}
				synchronized (keysToDelete) {
					keysToDelete.add(key);
				}
			}
		});
		store.remove(keysToDelete);
	}

}
