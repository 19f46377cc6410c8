package com.melnevo.index.repository.artifact_store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** This class represents the global index archive caching. */
public abstract class GlobalArchiveContentIndexBase extends IndexBase implements IGlobalIndex {

	/** Prefix for mapping from hash to content. */
	private static final byte[] HASH_TO_CONTENT_KEY_PREFIX = {1};

	/** Prefix for mapping from hash to the entry's last access timestamp. */
	private static final byte[] HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX = {2};

	/** Prefix for mapping from hash to the entry's size in bytes. */
	private static final byte[] HASH_TO_SIZE_KEY_PREFIX = {3};

	/**
	 * Content keys are the 64-bit xxHash of the bytes with seed 0, so equal content always maps to
	 * the same key and a re-added entry overwrites itself instead of growing the cache.
	 */
	private static final XXHash64 FAST_HASHER = XXHashFactory.fastestInstance().hash64();

	protected GlobalArchiveContentIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Adds a content to the cache (together with its size and the current time as
	 * last access) and returns the content's hash.
	 */
	public byte[] setContent(byte[] content) throws StorageException {
		int contentLength = content.length;
		// The hash is 8 bytes, so every key in this index is 9 bytes: one prefix byte plus the
		// hash.
		byte[] contentHash = ByteArrayUtils.longToByteArray(FAST_HASHER.hash(content, 0, contentLength, 0));
		byte[] contentKey = makeContentKey(contentHash);
		byte[] lastUpdatedTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());

		// All three records of an entry are written in one put, so pruning can rely on a size
		// record existing for every timestamp record it scans.
		store.put(PairList.fromPairs(
				Pair.createPair(makeLastAccessedKey(contentHash), lastUpdatedTimestamp),
				Pair.createPair(contentKey, content),
				Pair.createPair(makeEntrySizeKey(contentHash), ByteArrayUtils.longToByteArray(content.length))
		));
		return contentHash;
	}

	/**
	 * Returns the cached contents for the given content hashes and updates the
	 * last access timestamp of each entry found.
	 *
	 * @return a list with a null element for each hash that has no entry in the cache.
	 */
	public List<byte @Nullable []> getContent(List<byte[]> contentHashes) throws StorageException {
		// The store returns values in the order of the requested keys, which is why index i below
		// refers to the same hash in both lists.
		List<byte[]> bytes = store.get(
				CollectionUtils.map(contentHashes, GlobalArchiveContentIndexBase::makeContentKey));
		PairList<byte[], byte[]> lastAccessedUpdates = new PairList<>(contentHashes.size());
		byte[] updateTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());
		for (int i = 0; i < contentHashes.size(); i++) {
			byte[] contentHash = contentHashes.get(i);
			// Only hits get a fresh timestamp; misses write nothing, so no timestamp or size
			// record appears without content.
			if (bytes.get(i) != null) {
				lastAccessedUpdates.add(makeLastAccessedKey(contentHash), updateTimestamp);
			}
		}
		store.put(lastAccessedUpdates);
		return bytes;
	}

	/**
	 * Takes a revision hash and converts it to the key in
	 * {@link #HASH_TO_CONTENT_KEY_PREFIX} key space which maps to the revision's
	 * content.
	 */
	private static byte[] makeContentKey(byte[] hash) {
		return ByteArrayUtils.concat(HASH_TO_CONTENT_KEY_PREFIX, hash);
	}

	/**
	 * Takes a revision hash and converts it to the key in
	 * {@link #HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX} key space which maps to an
	 * epoch representing the last time the entry was consumed.
	 */
	private static byte[] makeLastAccessedKey(byte[] contentHash) {
		return ByteArrayUtils.concat(HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX, contentHash);
	}

	/**
	 * Takes a revision hash and converts it to the key in
	 * {@link #HASH_TO_SIZE_KEY_PREFIX} key space which maps to the size of the
	 * entry in bytes.
	 */
	private static byte[] makeEntrySizeKey(byte[] contentHash) {
		return ByteArrayUtils.concat(HASH_TO_SIZE_KEY_PREFIX, contentHash);
	}

	/**
	 * Returns a list of revision hashes mapped to their last accessed timestamps.
	 */
	private PairList<byte[], Long> getAllLastAccessedEntries() throws StorageException {
		PairList<byte[], Long> result = new PairList<>();
		store.scan(HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX, (key, value) -> {
			// Drops the one-byte prefix to recover the 8-byte content hash.
			result.add(Arrays.copyOfRange(key, 1, key.length), ByteArrayUtils.byteArrayToLong(value));
		});
		return result;
	}

	/**
	 * Prunes this cache by removing as many entries as necessary to reach a store size of <code>targetIndexSizeBytes</code>.
	 * Entries will be deleted by starting with the least recently accessed entry, which needs to be pruned either because of the maximum
	 * target size, or because its last access is before <code>minimumTimestampToKeepEntry</code>.
	 */
	public void pruneIndex(long targetIndexSizeBytes, long minimumTimestampToKeepEntry) throws StorageException {
		// Oldest access first, so the loop below evicts least recently used entries before newer
		// ones.
		PairList<byte[], Long> lastAccessedTimestampByRevisionKey = getAllLastAccessedEntries();
		// Sort by last access.
		lastAccessedTimestampByRevisionKey.sort(Comparator.comparing(ImmutablePair::getSecond));

		// Compute keys for size and get their values from the store.
		List<byte[]> sizeKeysInOrder = CollectionUtils.map(
				lastAccessedTimestampByRevisionKey.extractFirstList(),
				GlobalArchiveContentIndexBase::makeEntrySizeKey);
		List<Long> revisionSizes = CollectionUtils.mapWithException(
				store.get(sizeKeysInOrder),
				contentBytes -> ByteArrayUtils.byteArrayToLong(contentBytes)
		);
		// The total counts only content bytes, not keys or timestamp and size records, so the real
		// store is somewhat larger than this figure.
		long currentStoreSizeBytes = revisionSizes.stream().mapToLong(x -> x).sum();

		List<byte[]> keysToRemove = new ArrayList<>();
		// The loop stops at the first entry that is both within the size budget and newer than the
		// minimum timestamp; because entries are sorted, all later ones are newer too. With sizes
		// 4, 3, 5 and a target of 8, only the first entry (4) is removed, leaving 8.
		for (int i = 0; i < lastAccessedTimestampByRevisionKey.size() &&
				(currentStoreSizeBytes > targetIndexSizeBytes ||
						lastAccessedTimestampByRevisionKey.getSecond(i) < minimumTimestampToKeepEntry); i++) {
			// Subtract last entry's size to determine new cache size.
			currentStoreSizeBytes -= revisionSizes.get(i);

			// Collect and delete all keys.
			byte[] contentHash = lastAccessedTimestampByRevisionKey.getFirst(i);
			// All three records go together so no orphan timestamp or size record stays behind to
			// skew later size sums.
			keysToRemove.add(makeLastAccessedKey(contentHash));
			keysToRemove.add(makeEntrySizeKey(contentHash));
			keysToRemove.add(makeContentKey(contentHash));
		}
		// Called even when nothing is collected, with an empty list.
		store.remove(keysToRemove);
	}
}
