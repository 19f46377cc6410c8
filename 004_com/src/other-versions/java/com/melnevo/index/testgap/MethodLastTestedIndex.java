package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Index storing, per test partition, the commit at which a method was last tested.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS})
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/**
	 * Sentinel timestamp marking a last test at the latest commit of the partition; resolved when reading.
	 */
	/* package */ static final long LATEST = Long.MAX_VALUE;
	/** index name to use for registering and accessing this index */
	public static final String INDEX_NAME = "tga-last-tested";
	// Reserved key holding the serialized, sorted partition list; isHiddenKey treats it as not
	// being an entry.
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/**
	 * Reserved key for the uniform paths stored in this index; hidden like the partition key.
	 */
	private static final String UNIFORM_PATHS_IN_INDEX_SET_KEY = "__UNIFORM_PATHS__";
	/** Partitions already known to be in the persisted partition list */
	private final Set<String> cachedPartitions;

	public MethodLastTestedIndex(IStore store) {
		super(store);
		cachedPartitions = Collections.synchronizedSet(new HashSet<>());
	}

	// True for the reserved keys that store bookkeeping data rather than method entries.
	protected static boolean isHiddenKey(String key) {
		return key.equals(PARTITION_KEY) || key.equals(UNIFORM_PATHS_IN_INDEX_SET_KEY);
	}

	/**
	 * Returns all partitions for which entries in this index exist.
	 */
	public List<String> getPartitions() throws StorageException {
		// An absent partition key yields an empty list, not null.
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(PARTITION_KEY)));
	}

	/** Adds the given partitions to the persisted partition list if they are not already present. */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		// Fast path without taking the store lock. The cache only grows with partitions confirmed
		// persisted, so a hit never skips a needed write.
		if (cachedPartitions.containsAll(partitions)) {
			return;
		}
		// The store lock serializes the read-modify-write of the partition list, so concurrent
		// callers cannot overwrite each other's additions.
		Lock lock = store.obtainLock("partitions");
		lock.lock();
		try {
			Set<String> partitionSet = new HashSet<>(getPartitions());
			// Writes only if something new was added; the list is stored sorted so its content
			// does not depend on insertion order.
			if (partitionSet.addAll(partitions)) {
				store.putWithString(PARTITION_KEY,
						StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(partitionSet))));
			}
			// Caches the whole persisted set, not just the requested partitions, so later calls
			// for already stored partitions also take the fast path.
			cachedPartitions.addAll(partitionSet);
		} finally {
			lock.unlock();
		}
	}

	/** Deletes all entries whose key contains any of the given uniform paths. */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		// Empty input returns without reading the partition list.
		if (uniformPaths.isEmpty()) {
			return;
		}
		Set<String> deletedUniformPaths = new HashSet<>(uniformPaths);
		List<String> partitions = getPartitions();
		List<byte[]> keyPrefixes = new ArrayList<>();
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// One prefix per path and partition; the set drops duplicate paths so no prefix is removed
		// twice. With no stored partitions nothing is removed.
		for (String uniformPath : deletedUniformPaths) {
			for (String partition : partitions) {
				keyPrefixes.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}
		// Prefix removal and prefix scans need range queries enabled on the store.
		store.setAllowRangeQueries(true);
		for (byte[] keyPrefix : keyPrefixes) {
			store.removeByPrefix(keyPrefix);
		}
	}

	// Builds the first 8 bytes of a full key (partition, then uniform path), so a prefix scan
	// matches every region stored for that path in that partition.
	private static byte[] createKeyPrefix(StorageStringAbbreviator stringPool, String partition,
			String uniformPath) throws StorageException {
		return ByteArrayUtils
				.concat(new byte[][]{ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
						ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath))});
	}

	/**
	 * Returns the test infos for the given method location in all partitions.
	 * @param methodLocation The method location to look up; for null an empty list is returned.
	 */
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKey(MethodLocation methodLocation,
			Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {
		// Null location yields an empty list without touching the store.
		if (methodLocation == null) {
			return CollectionUtils.emptyList();
		}
		return getTimestampsForMethodKeys(Collections.singleton(methodLocation), latestTimestampByPartition);
	}

	/**
	 * Builds a list of {@link AssociatedMethodTestInfo} records from a {@link PairList} mapping
	 * {@link AccessKey}s to stored timestamps. Resolves {@link MethodLastTestedIndex#LATEST} sentinel
	 * timestamps using the provided latest timestamp map.
	 */
	private static List<AssociatedMethodTestInfo> getAssociatedMethodTestInfos(
			PairList<AccessKey, CommitDescriptor> pathsAndCommits,
			Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {
		List<AssociatedMethodTestInfo> associatedTestInfos = new ArrayList<>();
		for (int i = 0; i < pathsAndCommits.size(); i++) {
			AccessKey key = pathsAndCommits.getFirst(i);
			CommitDescriptor lastTestCommit = pathsAndCommits.getSecond(i);
			// Keys looked up individually that have no stored value arrive with a null commit and
			// produce no record.
			if (lastTestCommit != null) {
				long lastTestTimestamp = lastTestCommit.getTimestamp();
				// A stored LATEST means the method was tested at the partition's latest commit; it
				// is swapped for the commit the caller supplies for that partition.
				if (lastTestTimestamp == MethodLastTestedIndex.LATEST) {
					lastTestCommit = latestTimestampByPartition.get(key.partition);
				}
				// Reached only for a sentinel whose partition has no entry in the map; raw commits
				// are never null here, so a missing map entry is an error rather than a skipped
				// record.
				if (lastTestCommit == null) {
					throw new StorageException("No latest timestamp provided for partition " + key.partition +
							", which was requested!");
				}
				AssociatedMethodTestInfo associatedTestInfo = new AssociatedMethodTestInfo(key.partition,
						key.uniformPath, key.region.getStart(), key.region.getEnd(), lastTestCommit);
				associatedTestInfos.add(associatedTestInfo);
			}
		}
		return associatedTestInfos;
	}


	/** Stores the last tested commits for the given keys and registers their partitions. */
	public void setLastTestedTimestamps(PairList<AccessKey, CommitDescriptor> keysAndTimestamps, long currentTimestamp) throws StorageException {
		// Partitions are registered before the entries are written, so any partition with entries
		// is listed by getPartitions.
		addPartitions(
				CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), accessKey -> accessKey.partition));
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		store.put(keysAndTimestamps.mapWithException(
				accessKey -> accessKey.makeStorageKey(stringPool),
				commit -> ByteArrayUtils.concat(
						new byte[][]{
								ByteArrayUtils.longToByteArray(replaceCurrentTimestamp(commit.getTimestamp(), currentTimestamp)),
								ByteArrayUtils.intToByteArray(stringPool.abbreviate(commit.getBranchName()))
						}
				)
		)
		);

	}

	// A timestamp equal to the current timestamp is stored as the LATEST sentinel, which is resolved when reading
	private static long replaceCurrentTimestamp(long timestamp, long currentTimestamp) {
		// Storing the sentinel instead of the current timestamp lets readers report such methods
		// at whatever the partition's latest commit is at read time.
		if (timestamp == currentTimestamp) {
			return LATEST;
		}
		return timestamp;
	}

	/**
	 * Returns the raw database value of the last tested commit for the given uniform path as a commit descriptor
	 * without resolving the {@link MethodLastTestedIndex#LATEST} sentinel timestamp. Exposed only for testing.
	 */
	@VisibleForTesting
	CommitDescriptor getRawLastTestCommitForTesting(String partition, String uniformPath,
			OffsetBasedRegion memberRegion) throws StorageException {
		// Reads the exact key; returns null when no entry exists for this region.
		byte[] bytes = store.get(createKey(store.getAbbreviator(), partition, uniformPath, memberRegion));
		if (bytes == null) {
			return null;
		}
		return byteArrayToCommitDescriptor(bytes);
	}

	/**
	 * Returns the test infos of all methods in the given uniform path within the given partitions.
	 */
	@VisibleForTesting
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();

		List<byte[]> keys = CollectionUtils.mapWithException(partitions, (partition) -> createKeyPrefix(stringPool, partition, uniformPath));
		return getAssociatedMethodTestInfos(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	private PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getEntriesStartingWith(List<byte[]> prefixes) throws StorageException {
		store.setAllowRangeQueries(true);
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> result = new PairList<>();
		// Each prefix is scanned separately and the results are appended in prefix order.
		for (byte[] prefix : prefixes) {
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
			result.addAll(entries.mapWithException(
					keyBytes -> MethodLastTestedIndex.AccessKey.fromStorageKey(stringPool, keyBytes),
					MethodLastTestedIndex.this::byteArrayToCommitDescriptor
			));
		}
		return result;
	}

	/**
	 * Returns the test infos of all methods in the given uniform paths within the given partitions.
	 */
	@VisibleForTesting
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths, Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// Capacity is the exact number of prefixes, one per partition and path pair.
		List<byte[]> keys = new ArrayList<>(partitions.size() * uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				keys.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}
		return getAssociatedMethodTestInfos(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns the test infos for the given method locations in all partitions.
	 *
	 * @param methodKeys                 The method locations to look up.
	 * @param latestTimestampByPartition map to resolve latest timestamp from
	 */
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys, Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {
		// Queries all persisted partitions.
		return getTimestampsForMethodKeys(methodKeys, latestTimestampByPartition,
				getPartitions());
	}

	/**
	 * Returns the test infos for the given method locations in the given partitions.
	 */
	private List<AssociatedMethodTestInfo> getTimestampsForMethodKeys(
			Collection<MethodLocation> methodLocations, Map<String, CommitDescriptor> latestTimestampByPartition,
			List<String> partitions)
			throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		List<byte[]> associatedKeys = new ArrayList<>();
		// Every method location is looked up in every partition given, so the key count is
		// partitions times locations.
		for (String partition : partitions) {
			for (MethodLocation location : methodLocations) {
				associatedKeys.add(createKey(stringPool, partition, location.getUniformPath(), location.getRegion()));
			}
		}
		// The values come back in key order, with null for missing keys, so index i pairs each
		// value with associatedKeys.get(i).
		List<byte[]> values = store.get(associatedKeys);
		PairList<AccessKey, CommitDescriptor> result = new PairList<>();
		for (int i = 0; i < associatedKeys.size(); i++) {
			CommitDescriptor value = null;
			if (values.get(i) != null) {
				value = byteArrayToCommitDescriptor(values.get(i));
			}

			// The key is decoded back from its bytes so each record carries partition, path and
			// region.
			result.add(AccessKey.fromStorageKey(stringPool, associatedKeys.get(i)), value);
		}
		return getAssociatedMethodTestInfos(result, latestTimestampByPartition);
	}

	private CommitDescriptor byteArrayToCommitDescriptor(byte[] bytes) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// Value layout: 8-byte timestamp, then the 4-byte abbreviated branch name at offset 8. The
		// timestamp may still be the LATEST sentinel here; callers resolve it.
		long timestamp = ByteArrayUtils.getLongFromByteArray(bytes, 0);
		String branchName = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(bytes, 8));
		return new CommitDescriptor(branchName, timestamp);
	}

	/**
	 * Returns the test infos for the given method locations in the given partitions.
	 */
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndPathsAndMethodLocations(List<String> partitions,
			Set<MethodLocation> methodLocations, Map<String, CommitDescriptor> latestTimestampByPartition) throws StorageException {

		return getTimestampsForMethodKeys(methodLocations, latestTimestampByPartition, partitions);
	}

	// Key layout: abbreviated partition (4 bytes), abbreviated uniform path (4), region start (4),
	// region end (4), 16 bytes in all. fromStorageKey reads these offsets back, so both must
	// change together.
	private static byte @NonNull [] createKey(StorageStringAbbreviator stringPool, String partition, String uniformPath,
			OffsetBasedRegion region) throws StorageException {
		return ByteArrayUtils.concat(new byte[][]{ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath)),
				ByteArrayUtils.intToByteArray(region.getStart()),
				ByteArrayUtils.intToByteArray(region.getEnd())});
	}

	/**
	 * Access keys for the index. Additionally, they contain the partition they belong to.
	 */
	public static class AccessKey {

		/** Partition of the key */
		private final String partition;

		/** Uniform path associated with the access. */
		private final String uniformPath;
		/**
		 * Region of the method within the file; its start and end are stored as two ints in the
		 * key.
		 */
		private final OffsetBasedRegion region;

		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		private byte[] makeStorageKey(StorageStringAbbreviator stringPool) throws StorageException {
			return createKey(stringPool, partition, uniformPath, region);
		}

		/**
		 * Inverse of makeStorageKey; expects the 16-byte layout produced by createKey.
		 */
		private static AccessKey fromStorageKey(StorageStringAbbreviator stringPool, byte[] key) throws StorageException {
			String partition = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 0));
			String uniformPath = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 4));
			OffsetBasedRegion region = new OffsetBasedRegion(
					ByteArrayUtils.getIntFromByteArray(key, 8),
					ByteArrayUtils.getIntFromByteArray(key, 12)
			);
			return new AccessKey(partition, uniformPath, region);
		}

		@Override
		public String toString() {
			return "AccessKey{" +
					"partition='" + partition + '\'' +
					", uniformPath='" + uniformPath + '\'' +
					", region=" + region +
					'}';
		}

		@Override
		public int hashCode() {
			// Consistent with equals: the same three fields are used.
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof AccessKey) {
				AccessKey other = (AccessKey) o;
				return Objects.equals(partition, other.partition) && Objects.equals(uniformPath,
						other.uniformPath) && Objects.equals(region, other.region);
			}
			return false;
		}
	}
}
