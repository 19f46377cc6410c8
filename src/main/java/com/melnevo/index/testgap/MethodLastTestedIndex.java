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
 * An index that maps from a method key to the timestamp of the last time it was tested.
 * <p>
 * Note: this index is partitioned.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS})
public class MethodLastTestedIndex extends IndexBase implements IProjectIndex {

	/** Sentinel stored instead of the timestamp that was being scheduled when the entry was written. */
	static final long LATEST = -42L;

	/** Name of the index. */
	public static final String INDEX_NAME = "tga-last-tested";

	/** Key to the stored set of partitions */
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/** Further hidden internal key of the index. */
	private static final String UNIFORM_PATHS_IN_INDEX_SET_KEY = "__UNIFORM_PATHS__";

	/** Partitions known to be stored already. */
	private final Set<String> cachedPartitions = Collections.synchronizedSet(new HashSet<>());

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	/** Returns whether specified key is a hidden internal key of the index or not. */
	protected static boolean isHiddenKey(String key) {
		return key.equals(PARTITION_KEY) || key.equals(UNIFORM_PATHS_IN_INDEX_SET_KEY);
	}

	/** Returns a list of known partitions */
	public List<String> getPartitions() throws StorageException {
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(PARTITION_KEY)));
	}

	private void addPartitions(Collection<String> partitions) throws StorageException {
		// Fast path without locking: partitions only ever get added, so a cached partition is
		// known to be stored.
		if (cachedPartitions.containsAll(partitions)) {
			return;
		}

		// The lock spans the read-merge-write of the partition list so that concurrent writers
		// cannot drop each other's additions.
		Lock lock = store.obtainLock("partitions");
		lock.lock();
		try {
			// make sure to not overwrite any partition that may have been added concurrently
			Set<String> mergedPartitions = new HashSet<>(getPartitions());
			// The list is rewritten only when something is actually new; it is stored sorted, so
			// equal sets serialize identically.
			if (mergedPartitions.addAll(partitions)) {
				store.putWithString(PARTITION_KEY, StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(mergedPartitions))));
			}

			// Caches the merged set, including partitions added by others, so later calls can skip
			// the lock.
			cachedPartitions.addAll(mergedPartitions);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes all tested info about the given paths.
	 */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		if (uniformPaths.isEmpty()) {
			return;
		}
		// Duplicate paths are removed so that no prefix is deleted twice.
		Set<String> deletedUniformPaths = new HashSet<>(uniformPaths);

		List<String> partitions = getPartitions();
		List<byte[]> keyPrefixes = new ArrayList<>();
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		for (String uniformPath : deletedUniformPaths) {
			for (String partition : partitions) {
				// One prefix per path and partition combination, so 3 paths and 4 partitions
				// produce 12 prefix deletions.
				byte[] prefix = createKeyPrefix(stringPool, partition, uniformPath);
				keyPrefixes.add(prefix);
			}
		}

		// Prefix removal is a range operation on the store and must be enabled first.
		store.setAllowRangeQueries(true);
		for (byte[] keyPrefix : keyPrefixes) {
			store.removeByPrefix(keyPrefix);
		}
	}

	/**
	 * Creates the storage key, but without method range information. Can be used to query for all methods of a
	 * uniform path in a partition.
	 */
	private static byte[] createKeyPrefix(StorageStringAbbreviator stringPool, String partition,
			String uniformPath) throws StorageException {
		// The prefix is the first 8 bytes of a full key made by createKey: the abbreviation ids of
		// the partition and the path, without the region. Any change here must stay in sync with
		// createKey and fromStorageKey.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath))
		);
	}

	/**
	 * Retrieves the last test timestamps of a single method. Returns an empty list for a null key. See the description
	 * of {@link #getTimestampsForMethodKeys} for details.
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKey(MethodLocation key,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		if (key == null) {
			return CollectionUtils.emptyList();
		}
		return getTimestampsForMethodKeys(Collections.singleton(key), latestTimestampByPartition);
	}

	/** Extracts test timestamps from the results of a storage query. */
	private static List<AssociatedMethodTimestamp> getAssociatedTimestamps(
			PairList<AccessKey, Long> pathsAndTimestamps, Map<String, Long> latestTimestampByPartition)
			throws StorageException {
		List<AssociatedMethodTimestamp> associatedTestInfos = new ArrayList<>();
		for (int i = 0; i < pathsAndTimestamps.size(); i++) {
			AccessKey key = pathsAndTimestamps.getFirst(i);
			Long lastTestTimestamp = pathsAndTimestamps.getSecond(i);

			// A null value means nothing is stored for this key, so it is skipped rather than
			// reported.
			if (lastTestTimestamp != null) {
				// The sentinel stands for "tested at the partition's latest scheduled timestamp";
				// resolving it on read means entries written at the head need no rewrite as the
				// head moves on.
				if (lastTestTimestamp == LATEST) {
					lastTestTimestamp = latestTimestampByPartition.get(key.partition);
				}

				// Only a LATEST entry can reach this point with null, because the caller supplied
				// no timestamp for its partition.
				if (lastTestTimestamp == null) {
					throw new StorageException(
							"No latest timestamp provided for partition " + key.partition + ", which was requested!");
				}

				AssociatedMethodTimestamp associatedTestInfo = new AssociatedMethodTimestamp(
						key.partition,
						key.uniformPath, key.region.getStart(),
						key.region.getEnd(),
						lastTestTimestamp);
				associatedTestInfos.add(associatedTestInfo);
			}
		}
		return associatedTestInfos;
	}

	/**
	 * Sets the last time the methods in the given keys were tested. A timestamp that equals the given current timestamp
	 * is stored as {@value #LATEST}.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, Long> keysAndTimestamps, long currentTimestamp)
			throws StorageException {
		// Partitions are registered before the entries are written, so a reader that enumerates
		// partitions does not miss keys that are already stored.
		addPartitions(CollectionUtils.mapDistinct(keysAndTimestamps.extractFirstList(), key -> key.partition));

		StorageStringAbbreviator stringPool = store.getAbbreviator();
		store.put(keysAndTimestamps.mapWithException(key -> key.makeStorageKey(stringPool),
				timestamp -> ByteArrayUtils.longToByteArray(replaceCurrentTimestamp(timestamp, currentTimestamp))));
	}

	/** Returns {@link #LATEST} if both arguments are equal, the first argument otherwise. */
	private static long replaceCurrentTimestamp(long timestamp, long currentTimestamp) {
		// For example, with currentTimestamp 1000, a value of 1000 is stored as LATEST and a value
		// of 900 is kept as is.
		if (timestamp == currentTimestamp) {
			return LATEST;
		}
		return timestamp;
	}

	/**
	 * Returns the raw timestamp that has been persisted for the given partition, uniform path, and method region. This
	 * may be the sentinel {@link #LATEST}. Returns null if nothing is stored.
	 */
	@VisibleForTesting
	Long getRawLastTestedTimestampForTesting(String partition, String uniformPath, OffsetBasedRegion region) throws StorageException {
		byte[] bytes = store.get(createKey(store.getAbbreviator(), partition, uniformPath, region));
		if (bytes == null) {
			return null;
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}

	/**
	 * Returns the elements of {@link #getTimestampsForMethodKeys} for all methods in a given file for all given
	 * partitions.
	 */
	@VisibleForTesting
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, Long> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		List<byte[]> keys = CollectionUtils.mapWithException(partitions,
				partition -> createKeyPrefix(stringPool, partition, uniformPath));
		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/** Retrieves all entries in the store whose key starts with one of the given prefixes. */
	private PairList<AccessKey, Long> getEntriesStartingWith(List<byte[]> prefixes)
			throws StorageException {
		// Prefix scans also require range queries to be enabled on the store.
		store.setAllowRangeQueries(true);
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		PairList<AccessKey, Long> result = new PairList<>();
		for (byte[] prefix : prefixes) {
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
			result.addAll(entries.mapWithException(key -> AccessKey.fromStorageKey(stringPool, key),
					value -> ByteArrayUtils.byteArrayToLong(value)));
		}
		return result;
	}

	/**
	 * Returns the elements of {@link #getTimestampsForMethodKeys} for the given paths for all given partitions.
	 */
	@VisibleForTesting
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// The capacity equals the exact number of prefixes: one per path and partition.
		List<byte[]> keys = new ArrayList<>(partitions.size() * uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				keys.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}

		return getAssociatedTimestamps(getEntriesStartingWith(keys), latestTimestampByPartition);
	}

	/**
	 * Returns the timestamps of the last time the given methods were tested in any known partition. Stored
	 * {@link #LATEST} entries are replaced by the partition's timestamp in "latestTimestampByPartition".
	 */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(Collection<MethodLocation> methodKeys,
			Map<String, Long> latestTimestampByPartition) throws StorageException {
		return getTimestampsForMethodKeys(methodKeys, latestTimestampByPartition, getPartitions());
	}

	/**
	 * @see #getTimestampsForMethodKeys(Collection, Map)
	 */
	private List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(Collection<MethodLocation> methodLocations,
			Map<String, Long> latestTimestampByPartition, List<String> partitions) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();

		List<byte[]> associatedKeys = new ArrayList<>();
		for (String partition : partitions) {
			for (MethodLocation location : methodLocations) {
				associatedKeys.add(createKey(stringPool, partition, location.getUniformPath(),
						location.getRegion()));
			}
		}
		// The bulk get is expected to return values in the same order as the keys, with null where
		// a key is missing, so index i pairs each value with its key.
		List<byte[]> values = store.get(associatedKeys);
		PairList<AccessKey, Long> result = new PairList<>();
		for (int i = 0; i < associatedKeys.size(); i++) {
			Long value = null;
			if (values.get(i) != null) {
				value = ByteArrayUtils.byteArrayToLong(values.get(i));
			}
			// The AccessKey is rebuilt by decoding the raw key, so the partition and path are
			// recovered through the abbreviator.
			result.add(AccessKey.fromStorageKey(stringPool, associatedKeys.get(i)), value);

		}
		return getAssociatedTimestamps(result, latestTimestampByPartition);
	}

	/**
	 * @see #getTimestampsForMethodKeys(Collection, Map)
	 */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndMethodLocations(List<String> partitions,
			Set<MethodLocation> methodLocations, Map<String, Long> latestTimestampByPartition) throws StorageException {

		return getTimestampsForMethodKeys(methodLocations, latestTimestampByPartition, partitions);
	}

	/** Creates the storage key based on the input string pool, partition, path and method. */
	private static byte @NonNull [] createKey(StorageStringAbbreviator stringPool, String partition,
			String uniformPath, OffsetBasedRegion region) throws StorageException {
		// Layout: four 4-byte ints for the partition id, the path id, the region start and the
		// region end, 16 bytes in total. fromStorageKey reads them at offsets 0, 4, 8 and 12.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath)),
				ByteArrayUtils.intToByteArray(region.getStart()),
				ByteArrayUtils.intToByteArray(region.getEnd())
		);
	}

	/**
	 * A key for querying the index. It is made up of the partition, the uniform path of the to-be-queried method and
	 * the method location within the file.
	 */
	public static class AccessKey {

		private final String partition;
		private final String uniformPath;
		private final OffsetBasedRegion region;

		public AccessKey(String partition, String uniformPath,
				OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		private byte[] makeStorageKey(StorageStringAbbreviator stringPool) throws StorageException {
			return MethodLastTestedIndex.createKey(stringPool, partition, uniformPath, region);
		}

		/**
		 * Reverses {@link #makeStorageKey(StorageStringAbbreviator)}
		 */
		private static AccessKey fromStorageKey(StorageStringAbbreviator stringPool, byte[] key) throws StorageException {
			// The offsets depend on the 16-byte layout produced by createKey.
			String partition = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 0));
			String uniformPath = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, 4));
			OffsetBasedRegion region = new OffsetBasedRegion(ByteArrayUtils.getIntFromByteArray(key, 8),
					ByteArrayUtils.getIntFromByteArray(key, 12));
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
			return Objects.hash(partition, uniformPath, region);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AccessKey) {
				AccessKey other = (AccessKey) obj;
				return Objects.equals(partition, other.partition) && Objects.equals(uniformPath, other.uniformPath)
						&& Objects.equals(region, other.region);
			}
			return false;
		}
	}
}
