package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueDescriber;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that stores the state over time for {@link SpecItem}s. */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED})
public class SpecItemHistoryIndex extends UnbranchedKeyedObjectIndexBase<SpecItem> implements
		IIssueHistoryIndex<SpecItem>, IProjectIndex {

	/** The index' technical name. */
	public static final String INDEX_NAME = "spec-item-history";

	/** Describer for {@link SpecItem}s. */
	/* package */ static final SpecItemDescriber DESCRIBER = new SpecItemDescriber();

	/** Constructor. */
	public SpecItemHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	// Each pair is the item's last-updated timestamp followed by the item itself.
	public void storeSpecItems(PairList<Long, SpecItem> specItemsWithLastUpdatedTimestamp) throws StorageException {
		this.store(specItemsWithLastUpdatedTimestamp);
	}

	public void removeSpecItems(long timestamp, Collection<MelnevoIssue.MelnevoIssueId> specItemIds)
			throws StorageException {
		// Ids are reduced to their string form because removal markers are keyed by that id.
		this.removeIds(timestamp, specItemIds.stream().map(IssueDescriber::getId).collect(Collectors.toList()));
	}

	void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/**
	 * Returns all spec-item ids that are not removed, together with their newest last updated timestamp up to the
	 * given timestamp.
	 */
	public Map<String, Long> getAllIdsAndTimestamps(Long timestamp) throws StorageException {
		// The extractor skips keys whose timestamp exceeds its bound, so passing the timestamp
		// keeps entries up to and including it; a null timestamp fails once an entry is scanned.
		AllIdsExtractor collector = new AllIdsExtractor(timestamp);
		store.scan(OBJECT_PREFIX, collector);
		return collector.getAllIdsAndTimestamps();
	}

	/** Collects the newest timestamp and existence state of each id up to an end timestamp. */
	private static final class AllIdsExtractor implements IKeyValueCallback {

		private final Map<String, Boolean> idToExists = new HashMap<>();
		private final Map<String, Long> idToNewestTimestamp = new HashMap<>();
		private final Long endTimestamp;

		private AllIdsExtractor(Long endTimestamp) {
			this.endTimestamp = endTimestamp;
		}

		/**
		 * This is synchronized because the store may call it from several threads, and both maps
		 * are plain HashMaps.
		 */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			// Keys consist of prefix, id, separator and an 8 byte timestamp
			byte[] timestampPart = Arrays.copyOfRange(key, key.length - 8, key.length);
			long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);

			if (timestamp > endTimestamp) {
				return;
			}

			// The id runs from the end of OBJECT_PREFIX to just before the separator and the
			// trailing 8-byte timestamp; this slicing holds only if every scanned key has that
			// layout.
			byte[] idPart = Arrays.copyOfRange(key, OBJECT_PREFIX.length, key.length - (8 + SEPARATOR.length));
			String id = StringUtils.bytesToString(idPart);

			// Only a strictly newer timestamp replaces the stored state. When two keys carry the
			// same timestamp for one id, the first one scanned wins.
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
			// A removal marker is kept as the newest state rather than being dropped, so an older
			// live entry cannot bring a removed id back.
			idToExists.put(id, !Arrays.equals(value, REMOVED_VALUE));
		}

		private Map<String, Long> getAllIdsAndTimestamps() {
			// Ids whose newest state is the removal marker are filtered out here, after all keys
			// have been seen, because a later key could still change an id's state.
			return idToNewestTimestamp.entrySet().stream()
					.filter((entry) -> idToExists.get(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
	}
}
