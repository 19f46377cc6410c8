package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * History index for {@link SpecItem}s. Stores all versions of these objects and allows fast lookups as well as
 * keyed querying.
 */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class SpecItemHistoryIndex extends IssueHistoryIndexBase<SpecItem> {

	/**
	 * The name of the {@link SpecItemHistoryIndex}.
	 */
	public static final String INDEX_NAME = "spec-item-history";

	// Shared by all instances of this index and by SpecItemDescriberInitializer, so link roles
	// registered once apply to every project.
	static final SpecItemDescriber DESCRIBER = new SpecItemDescriber();

	public SpecItemHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	// Nothing is rolled back; this matches the NO_ROLLBACK storage option.
	public void performRollback(Map<String, Long> timestampByBranch) {
		// nothing to do here
	}

	/**
	 * Stores the {@link SpecItem}s including the timestamp the {@link SpecItem} was last worked on. That is the
	 * {@link SpecItem#getUpdated()} timestamp.
	 */
	public void storeSpecItems(PairList<Long, SpecItem> specItemsWithLastUpdatedTimestamp) throws StorageException {
		store(specItemsWithLastUpdatedTimestamp);
	}

	/** Marks the {@link SpecItem}s with the given ids as removed from the given timestamp on. */
	public void removeSpecItems(long timestamp, Collection<MelnevoIssueId> specItemIds) throws StorageException {
		removeIds(timestamp, specItemIds.stream().map(MelnevoIssueId::getInternalId).collect(Collectors.toList()));
	}

	void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/**
	 * Returns the ids and the last updated timestamps of all known {@link SpecItem}s up to the given timestamp
	 */
	public Map<String, Long> getAllIdsAndTimestamps(Long timestamp) throws StorageException {
		// The extractor treats its bound as inclusive, so passing t keeps entries up to and
		// including t. A null timestamp throws once an entry is scanned.
		AllIdsExtractor collector = new AllIdsExtractor(timestamp);
		store.scan(OBJECT_PREFIX, collector);
		return collector.getAllIdsAndTimestamps();
	}

	/**
	 * The collector implementation to collect all entries up to the end timestamp, by retrieving only the newest
	 * timestamp for each ID and tracking which IDs are deleted.
	 */
	private static final class AllIdsExtractor implements IKeyValueCallback {

		/** ID to whether the newest version of that object is not a deletion marker */
		private final Map<String, Boolean> idToExists = new HashMap<>();

		/** ID to newest timestamp seen */
		private final Map<String, Long> idToNewestTimestamp = new HashMap<>();

		private final Long endTimestamp;

		private AllIdsExtractor(Long endTimestamp) {
			this.endTimestamp = endTimestamp;
		}

		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// Each key is made of the prefix, the ID, the separator and then an 8-byte timestamp
			// at the end.
			byte[] timestampPart = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);

			if (timestamp > endTimestamp) {
				return;
			}

			// The ID is the part between OBJECT_PREFIX and the separator that comes before the
			// trailing timestamp.
			byte[] idPart = Arrays.copyOfRange(key, OBJECT_PREFIX.length,
					key.length - (Long.BYTES + SEPARATOR.length));
			String id = StringUtils.bytesToString(idPart);

			// Only a strictly newer timestamp replaces the stored one. With equal timestamps, the
			// first entry scanned is kept.
			if (idToNewestTimestamp.containsKey(id)) {
				Long currentTimestamp = idToNewestTimestamp.get(id);
				if (timestamp > currentTimestamp) {
					updateValuesForId(id, timestamp, value);
				}
			} else {
				updateValuesForId(id, timestamp, value);
			}
		}

		private void updateValuesForId(String id, Long timestamp, byte[] value) {
			idToNewestTimestamp.put(id, timestamp);
			// A REMOVED_VALUE entry marks a deletion, so the newest version decides whether the ID
			// still exists.
			idToExists.put(id, !Arrays.equals(value, REMOVED_VALUE));
		}

		private Map<String, Long> getAllIdsAndTimestamps() {
			// IDs whose newest version is a deletion are dropped from the result.
			return idToNewestTimestamp.entrySet().stream()
					.filter(entry -> idToExists.get(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
	}
}
