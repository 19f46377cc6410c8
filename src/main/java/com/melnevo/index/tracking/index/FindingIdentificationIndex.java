package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation and storage location of the finding identification index. It
 * maps criterion keys to finding ids and stores the MinHashes of findings.
 */
@Index(name = FindingIdentificationIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK, EStorageOption.MOUNTABLE })
public class FindingIdentificationIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "finding-identification";

	/**
	 * Prefix for the keys under which the MinHashes of findings are stored.
	 */
	private static final char HASH_PREFIX = 'h';

	/**
	 * Store key for the lock that is obtained when
	 * {@link #mergeCharacteristics(SetMap)} is executed.
	 */
	private static final String MERGE_CHARACTERISTICS_LOCK = "mergeCharacteristicsLock";

	/** Standard constructor. */
	public FindingIdentificationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the finding ids that are stored for each of the given keys (as
	 * returned by {@link #createKey(EFindingIdentificationCriterion, String)}).
	 * An empty list is returned for keys without stored ids.
	 */
	public List<List<String>> getFindingIdsForCriterionValues(List<byte[]> criterionAndValuesKeys)
			throws StorageException {
		// The store returns one result per key in the same order, which lets each list entry line
		// up with its key.
		List<byte[]> results = store.get(criterionAndValuesKeys);
		List<List<String>> ids = new ArrayList<>();
		for (byte[] result : results) {
			if (result == null) {
				ids.add(CollectionUtils.emptyList());
				continue;
			}
			Set<ByteArrayWrapper> idSet = deserializeFindingIds(result);
			// Each stored 16-byte id is turned back into a hex string; the order within one list
			// follows the HashSet and is not fixed.
			ids.add(CollectionUtils.map(idSet, id -> StringUtils.encodeAsHex(id.getBytes())));
		}
		return ids;
	}

	/**
	 * Merges the given finding ids into the ids already stored for the given key
	 * values (as returned by
	 * {@link #createKey(EFindingIdentificationCriterion, String)}). Only keys
	 * whose ids changed are written.
	 */
	public void mergeCharacteristics(SetMap<ByteArrayWrapper, ByteArrayWrapper> keyAndFindingIds)
			throws StorageException {
		// The lock covers the whole read, merge and write, so two concurrent merges cannot both
		// read the same old set and drop each other's ids.
		Lock lock = store.obtainLock(MERGE_CHARACTERISTICS_LOCK);
		lock.lock();
		try {
			// Keys are copied into a list so the index of each key matches the index of its old
			// result.
			ArrayList<ByteArrayWrapper> keys = new ArrayList<>(keyAndFindingIds.getKeys());
			List<byte[]> oldResults = store.get(CollectionUtils.map(keys, ByteArrayWrapper::getBytes));
			SetMap<ByteArrayWrapper, ByteArrayWrapper> newResults = new SetMap<>();

			for (int i = 0; i < keys.size(); i++) {
				ByteArrayWrapper key = keys.get(i);
				byte[] oldResult = oldResults.get(i);

				if (oldResult != null) {
					Set<ByteArrayWrapper> ids = deserializeFindingIds(oldResult);
					// addAll returns false when every id was already stored, so that key is
					// skipped and not written again.
					if (ids.addAll(keyAndFindingIds.getCollection(key))) {
						newResults.addAll(key, ids);
					}
				} else {
					newResults.addAll(key, keyAndFindingIds.getCollection(key));
				}
			}

			PairList<byte[], byte[]> serializedNewResults = new PairList<>();
			for (Map.Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry : newResults) {
				byte[] id = serializeFindingIds(entry.getValue());
				serializedNewResults.add(entry.getKey().getBytes(), id);
			}
			// This writes only keys whose id set grew or that had no stored ids before.
			store.put(serializedNewResults);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the given minHashes along with their finding ids in this index.
	 */
	public void addOrReplaceFindingMinHash(PairList<String, byte[]> findingIdsAndMinHashes)
			throws StorageException {
		for (Pair<String, byte[]> findingIdIdAndMinHash : findingIdsAndMinHashes) {
			// The prefix keeps hash entries apart from criterion keys in the same store; the pairs
			// passed in are changed in place, so the caller's list keeps the prefixed ids.
			findingIdIdAndMinHash.setFirst(HASH_PREFIX + findingIdIdAndMinHash.getFirst());
		}
		store.putWithStrings(findingIdsAndMinHashes);
	}

	/**
	 * Gets the minHashes for the given finding ids.
	 */
	public List<byte[]> getMinHashesForFindingIds(List<String> findingIds) throws StorageException {
		// The same prefix as in addOrReplaceFindingMinHash must be used, or lookups miss the
		// stored hashes.
		return store.getWithStrings(CollectionUtils.map(findingIds, findingId -> HASH_PREFIX + findingId));
	}

	/** Encodes the given finding ids by concatenating their 16-byte representations. */
	private static byte[] serializeFindingIds(Set<ByteArrayWrapper> ids) throws StorageException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			for (ByteArrayWrapper id : ids) {
				// Ids are written with no separator or count, so decoding relies on every id being
				// exactly 16 bytes.
				output.write(id.getBytes());
			}
		} catch (IOException e) {
			throw new StorageException("Error serializing finding ids: " + e.getMessage(), e);
		}
		return output.toByteArray();
	}

	/**
	 * Transforms a byte array as created by {@link #serializeFindingIds(Set)}
	 * back into the set of finding ids.
	 */
	private static Set<ByteArrayWrapper> deserializeFindingIds(byte[] bytes) {
		if (bytes == null) {
			return CollectionUtils.emptySet();
		}
		HashSet<ByteArrayWrapper> result = new HashSet<>();
		// Reading assumes the length is a multiple of 16; other lengths make arraycopy fail on the
		// last chunk.
		for (int i = 0; i < bytes.length; i += 16) {
			byte[] id = new byte[16];
			System.arraycopy(bytes, i, id, 0, 16);
			result.add(new ByteArrayWrapper(id));
		}
		return result;
	}

	/** Create a key for this index. */
	public static byte[] createKey(EFindingIdentificationCriterion criterion, String criterionValue) {
		// The value is reduced to a 16-byte MD5 digest after the criterion prefix, so keys for one
		// criterion all have the same length whatever the value's size.
		return ByteArrayUtils.concat(criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)));
	}

	/** Returns a lock unique for the given key. */
	public Lock obtainStoreLock(String suffix) {
		// The suffix is used directly as the store lock name, so passing
		// MERGE_CHARACTERISTICS_LOCK would give the same lock that mergeCharacteristics takes.
		return store.obtainLock(suffix);
	}
}
