package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores test executions as a list of instances which is sorted by the timestamp of the commit for rollback
 * functionality. The data structure is stored like this: (timestamp, branch name, uniformPath, partition)
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME)
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex,
		IRollbackableIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "test-delta";

	/** Constant marker value used as value for the key-value stores. */
	private static final byte[] TESTED_MARKER_VALUE = new byte[0];

	/** Standard constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates a key which is the concatenation of timestamp, branch name, uniform path and partition key; the parts
	 * after the timestamp are separated by: '#!#'.
	 */
	private static byte[] makeKey(CommitDescriptor commit, PartitionAndPath partitionAndPath) {
		// The eight-byte timestamp prefix orders keys by commit time, which lets range scans and
		// rollback work on timestamp bounds.
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		// Branch, path and partition must not contain "#!#", or decodeKey would split them at the
		// wrong places.
		String suffix = StringUtils.concat(Arrays.asList(commit.getBranchName(), partitionAndPath.getUniformPath(),
				partitionAndPath.getPartition()), "#!#");
		return ByteArrayUtils.concat(timestampBytes, StringUtils.stringToBytes(suffix));
	}

	/**
	 * Reverses {@link TestCoverageDeltaIndex#makeKey(CommitDescriptor, PartitionAndPath)} and returns the {@link
	 * CommitDescriptor} as first entry and the {@link PartitionAndPath} as second entry.
	 */
	private static Pair<CommitDescriptor, PartitionAndPath> decodeKey(byte[] key) {
		// The first eight bytes are the timestamp written by makeKey; the rest is the separated
		// text suffix.
		long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, 8));
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(suffix);

		// makeKey stores path then partition, so parts[2] is the partition and parts[1] is the
		// path.
		return new Pair<>(new CommitDescriptor(parts[0], timestamp),
				new PartitionAndPath(parts[2], parts[1]));
	}

	/**
	 * Collects all entries within the given timestamp range which match the filter and returns them, mapped by the
	 * commit description.
	 */
	private SetMap<CommitDescriptor, PartitionAndPath> collectEntriesInRange(long beginTimestamp, long endTimestamp,
			Predicate<PartitionAndPath> shouldInclude) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = new SetMap<>();
		// Keys are compared on their timestamp prefix; whether the end timestamp is included
		// depends on the store's scan bounds.
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);

		// Since SetMaps are not thread-safe, we have to do our own synchronization
		store.scan(beginKey, endKey, (key, value) -> {
			Pair<CommitDescriptor, PartitionAndPath> decodedKey = decodeKey(key);
			PartitionAndPath partitionAndPath = decodedKey.getSecond();
			// The scan callback may run on several threads, so both the filter and the insertion
			// are guarded.
			synchronized (pathsAndPartitionsByCommit) {
				if (shouldInclude.test(partitionAndPath)) {
					pathsAndPartitionsByCommit.add(decodedKey.getFirst(), partitionAndPath);
				}
			}
		});
		return pathsAndPartitionsByCommit;
	}

	/**
	 * Adds the given list of uniform paths for a specific commit to the {@link TestCoverageDeltaIndex}.
	 */
	public void addCoveredFiles(CommitDescriptor commit,
			List<PartitionAndPath> partitionAndUniformPaths) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		// Only key presence matters; every entry stores the same empty marker value.
		partitionAndUniformPaths.forEach(partitionAndPath -> keysValues.add(makeKey(commit, partitionAndPath),
				TESTED_MARKER_VALUE));
		store.put(keysValues);
	}

	/**
	 * Removes entries from the index for the given {@link CommitDescriptor}.
	 */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		// The trailing separator keeps one branch from also removing another whose name starts
		// with it.
		byte[] branchPrefixBytes = StringUtils.stringToBytes(commit.getBranchName() + "#!#");
		store.removeByPrefix(ByteArrayUtils.concat(timestampBytes, branchPrefixBytes));
	}

	/**
	 * Returns a summary of ran commits for a specified list of partitions and a filter. The summary includes the
	 * minimum, maximum, number of ran commits and an average of the timestamps of all commits, which ever of them was
	 * executed in that time frame.
	 */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			List<String> partitions, Predicate<String> pathFilter) throws StorageException {
		// Every requested partition gets an entry, so partitions without hits report empty
		// statistics; duplicate partition names make toMap throw.
		Map<String, LongSummaryStatistics> result = partitions.stream()
				.collect(Collectors.toMap(partitionName -> partitionName, partitionName -> new LongSummaryStatistics()));
		Set<String> uniquePartitions = result.keySet();
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp,
				partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath()) && uniquePartitions.contains(partitionAndPath.getPartition()));
		SetMap<String, CommitDescriptor> commitsByPartition = new SetMap<>();

		// build a map of commits by affected partition to avoid registering unaffected commits several times in the
		// result
		pathsAndPartitionsByCommit.forEach(commitAndPartitonAndPathEntry -> commitAndPartitonAndPathEntry.getValue()
				.forEach(partitionAndPath -> commitsByPartition.add(partitionAndPath.getPartition(), commitAndPartitonAndPathEntry.getKey())));

		// map the commits to the summary statistics
		commitsByPartition.forEach(entry -> {
			LongSummaryStatistics summary = result.get(entry.getKey());
			// A commit counts once per partition even when it touched several matching paths
			// there.
			entry.getValue().forEach(commit -> summary.accept(commit.getTimestamp()));
		});

		return result;
	}

	/**
	 * Returns a summary of ran commits for a filter. The summary includes the minimum, maximum, number of ran commits
	 * and an average of the timestamps of all commits, which ever of them was executed in that time frame.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			Predicate<String> pathFilter) throws StorageException {
		SetMap<CommitDescriptor, PartitionAndPath> pathsAndPartitionsByCommit = collectEntriesInRange(beginTimestamp,
				endTimestamp, partitionAndPath -> pathFilter.test(partitionAndPath.getUniformPath()));
		LongSummaryStatistics result = new LongSummaryStatistics();
		// Each commit is counted once, no matter how many of its paths matched.
		pathsAndPartitionsByCommit.getKeys().forEach(commit -> result.accept(commit.getTimestamp()));
		return result;
	}

	/**
	 * Performs the rollback of this index. It deletes all entries of the given branches with a timestamp newer than
	 * the timestamp specified for the branch.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			// Do not remove entries if we don't have any timestamps specified
			return;
		}

		// Starting at the smallest rollback timestamp covers every branch; later keys are then
		// checked against their own branch limit.
		long beginTimestamp = timestampByBranch.values().stream().min(Long::compare).get();
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);

		// scan all keys from the earliest rollback timestamp onward
		List<byte[]> keysToDelete = new ArrayList<>();
		store.scanKeys(beginKey, null, (key, value) -> {
			CommitDescriptor commit = decodeKey(key).getFirst();
			String branchName = commit.getBranchName();
			// Only entries strictly newer than their branch's timestamp are removed; branches not
			// listed are kept.
			if (timestampByBranch.containsKey(branchName) && timestampByBranch.get(branchName) < commit.getTimestamp()) {
				synchronized (keysToDelete) {
					keysToDelete.add(key);
				}
			}
		});

		// Deletion waits until the scan is finished so the store is not changed while it is being
		// scanned.
		store.remove(keysToDelete);
	}
}
