package com.melnevo.index.requirements_tracing.index;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** History index for the unmanaged keys (code and test reference counts) of the spec items. */
@Index(name = SpecItemUnmanagedKeysHistoryIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SpecItemUnmanagedKeysHistoryIndex extends IssueHistoryIndexBase<SpecItem> {

    /** Name of the index */
    public static final String INDEX_NAME = "spec-item-unmanaged-keys";

    /** {@link IKeyedObjectDescriber} for the {@link SpecItemUnmanagedKeysHistoryIndex}. */
    private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = new SpecItemDescriber();

    /**
     * All specItems do not have any codeReferences at all, therefore you can just paste 0 into the columnStore for the
     * respective key
     */
    private static final String CODE_REFERENCES_DEFAULT_VALUE = "0";

    /**
     * The constructor.
     */
    public SpecItemUnmanagedKeysHistoryIndex(IStore store) {
        super(store, DESCRIBER);
    }

    @VisibleForTesting
    void clear() throws StorageException {
        StorageUtils.clearStore(store);
    }

    /**
     * Updates the history index with the given updated and removed spec items. Each id of a updatedSpecItem is deleted
     * so that only fresh codeReference information is written to the store instead of appending the info to existing
     * one.
     *
     * @param updatedEntries Map from ids to updated SpecItemCodeReferences.
     */
    public void updateSpecItemCodeReferences(Map<String, ArrayList<SpecItemCodeReference>> updatedEntries,
                                             Long timestamp, Set<String> removedIds) throws StorageException {
        // Each id contributes two updates, codeReferences then testReferences, all under the same
        // timestamp.
        PairList<Long, UnmanagedKeyUpdate> objects = new PairList<>();
        for (String id : updatedEntries.keySet()) {
            if (removedIds.contains(id))
                continue;

            // Non-test and test references are counted separately, so the two counts always add up
            // to the list size; an empty list yields 0 and 0.
            Long codeReferences = updatedEntries.get(id).stream()
                    .filter(Predicate.not(SpecItemCodeReference::isTestReference)).count();
            Long testReferences = updatedEntries.get(id).stream()
                    .filter(SpecItemCodeReference::isTestReference).count();

            // This check never fails, since removed ids were already skipped above.
            if (!removedIds.contains(id)) {
                addEntries(objects, timestamp, id, codeReferences, testReferences);
            }
        }
        // Removed ids are written as zero counts instead of being deleted, so the history keeps
        // the drop to 0 at this timestamp.
        removedIds.forEach(id -> addEntries(objects, timestamp, id));

        storeUnmanagedKeys(objects);
    }

    /** Queries the provided fields in the given manner. */
    public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
                                               long timestamp, Map<String, Long> allSpecItemIdsAndTimestamps) throws StorageException {
        // Rows for ids outside the given map are dropped, so only spec items known to the caller
        // are returned.
        List<TimedShallowObjectState> result = query(valueColumns, exactValueColumns, timestamp);
        result = CollectionUtils.filter(result,
                objectState -> allSpecItemIdsAndTimestamps.containsKey(objectState.getId()));
        // Ids with no stored value get a default "0" entry, so items never written still show up
        // in the result.
        Map<String, TimedShallowObjectState> idToObjectState = mergeResultsAndIdsWithNoEntry(result,
                allSpecItemIdsAndTimestamps, valueColumns, exactValueColumns, timestamp);
        return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
    }

    /**
     * @param results                     the query results from {@link #query(List, PairList, long)}
     * @param allSpecItemIdsAndTimestamps all ids from the specified configurations
     * @return The value set {@link #query(List, PairList, long)} resulted in + entries for all specItems that were not
     * in the original result with the default values either 0 or null. This ensures we can also cache specItems whose
     * unmanagedKey values were not set previously e.g. when code references are written for the first time.
     */
    private Map<String, TimedShallowObjectState> mergeResultsAndIdsWithNoEntry(List<TimedShallowObjectState> results,
                                                                               Map<String, Long> allSpecItemIdsAndTimestamps,
                                                                               List<String> valueColumns,
                                                                               PairList<String, String> exactValueColumns,
                                                                               Long timestamp)
            throws StorageException {
        Set<String> idsNotInResult = getIdsNotInResult(results, allSpecItemIdsAndTimestamps);
        // Columns are laid out with value columns first and exact-value columns after, so exact
        // column i sits at index valueColumns.size() + i.
        int numberOfColumns = valueColumns.size() + exactValueColumns.size();

        Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
        results.forEach(result -> idToObjectState.put(result.getId(), result));

        for (int i = 0; i < valueColumns.size(); i++) {
            List<String> idsToBeUpdated = getIdsWithNoEntry(results, idsNotInResult, i);

            updateWithDefaultValues(idToObjectState, idsToBeUpdated, i, numberOfColumns, allSpecItemIdsAndTimestamps);
        }

        for (int i = 0; i < exactValueColumns.size(); i++) {
            String columnName = exactValueColumns.getFirst(i);
            String exactValue = exactValueColumns.getSecond(i);
            // Only an exact match on "0" can be met by an unwritten key, so only then are ids
            // without a stored value added.
            if (exactValue.equals("0")) {
                List<String> idsWithNoEntry = getIdsWithNoEntry(idsNotInResult, columnName, timestamp);
                updateWithDefaultValues(idToObjectState, idsWithNoEntry, valueColumns.size() + i, numberOfColumns,
                        allSpecItemIdsAndTimestamps);
            }
        }
        return idToObjectState;
    }

    private static Set<String> getIdsNotInResult(List<TimedShallowObjectState> result,
                                                 Map<String, Long> allSpecItemIdsAndTimestamps) {
        Set<String> idsInResult = CollectionUtils.mapToSet(result, TimedShallowObjectState::getId);

        Set<String> allSpecItemIds = allSpecItemIdsAndTimestamps.keySet();
        // Ids present in the map but absent from the query result; these get default entries for
        // every column.
        return CollectionUtils.differenceSet(allSpecItemIds, idsInResult);
    }

    /**
     * Adds the given columnIndex to all elements that are defined as key in idToObjectState. If an element of
     * idsToBeUpdated is not in idToObjectState, a new entry is created.
     */
    private static void updateWithDefaultValues(Map<String, TimedShallowObjectState> idToObjectState,
                                                List<String> idsToBeUpdated, int columnIndex, int numberOfColumns,
                                                Map<String, Long> allSpecItemIdsAndTimestamps) {
        // An id ends up in exactly one of the two branches, because computeIfPresent returns the
        // state unchanged and computeIfAbsent then does nothing.
        for (String idToBeUpdated : idsToBeUpdated) {
            idToObjectState.computeIfPresent(idToBeUpdated, (id, objectState) -> {
                // The item's timestamp from the caller's map is used as the time of the default
                // "0".
                objectState.insert(columnIndex, allSpecItemIdsAndTimestamps.get(id), "0");
                return objectState;
            });
            idToObjectState.computeIfAbsent(idToBeUpdated, id -> {
                // A fresh state sized to all columns, so later columns can be filled at their own
                // index.
                TimedShallowObjectState objectState = new TimedShallowObjectState(id, numberOfColumns);
                objectState.insert(columnIndex, allSpecItemIdsAndTimestamps.get(id), "0");
                return objectState;
            });
        }
    }

    /**
     * @return id of all spec items in the given result that do not have an entry for the given columnIndex plus all spec
     * items that where not in the given result
     */
    private static List<String> getIdsWithNoEntry(List<TimedShallowObjectState> result, Set<String> idsNotInResult,
                                                  int columnIndex) {
        // A row counts as empty for this column when its value array holds null there.
        List<String> idsWithNoEntry = CollectionUtils.filterAndMap(result,
                objectState -> objectState.getValuesOverTime()[columnIndex] == null,
                TimedShallowObjectState::getId);
        // The result can contain duplicate ids if an id is both in the result and in
        // idsNotInResult, but callers pass disjoint sets.
        idsWithNoEntry.addAll(idsNotInResult);
        return idsWithNoEntry;
    }

    /**
     * @param allSpecItemIds ids to filter
     * @param key            column key to be checked
     * @return all ids that have no entry for the given key
     */
    private List<String> getIdsWithNoEntry(Set<String> allSpecItemIds, String key, Long timestamp)
            throws StorageException {
        // This does one store scan per id, so the cost grows with the number of ids not in the
        // result.
        return CollectionUtils.filterWithException(allSpecItemIds,
                id -> getColumnValue(id, key, timestamp) == null);
    }

    private static void addEntries(PairList<Long, UnmanagedKeyUpdate> timestampsAndUpdates, Long timestamp, String id) {
        // Both counts are written as 0 for removed items.
        addEntries(timestampsAndUpdates, timestamp, id, 0L, 0L);
    }

    private static void addEntries(PairList<Long, UnmanagedKeyUpdate> timestampsAndUpdates, Long timestamp,
                                   String id,
                                   Long codeReferences, Long testReferences) {
        timestampsAndUpdates.add(timestamp,
                new UnmanagedKeyUpdate(id, String.valueOf(codeReferences), "codeReferences"));
        timestampsAndUpdates.add(timestamp,
                new UnmanagedKeyUpdate(id, String.valueOf(testReferences), "testReferences"));
    }

    /**
     * Gets the newest value of the given column for the given id at or before the given timestamp. Returns null if no
     * old value could be found.
     */
    private String getColumnValue(String id, String key, long timestamp)
            throws StorageException {
        // The key length is measured in bytes, not chars, because the callback slices raw key
        // bytes by this length.
        NewestValueExtractor collector = new NewestValueExtractor(StringUtils.stringToBytes(key).length, id);
        // The upper bound is timestamp + 1 because the scan end is exclusive, so entries exactly
        // at the timestamp are included. For example, timestamp 100 scans up to 101.
        store.scan(createColumnKey(key, 0, ""), createColumnKey(key, timestamp + 1, ""), collector);
        return collector.getNewestValue();
    }

    /** Stores the given unmanaged key updates, writing only values that differ from the stored ones. */
    @VisibleForTesting
    void storeUnmanagedKeys(PairList<Long, UnmanagedKeyUpdate> timestampAndUnmanagedKeyUpdate)
            throws StorageException {
        KeyedObjectIndexBase.UpdateHelper updateHelper = new KeyedObjectIndexBase.UpdateHelper();
        for (int i = 0; i < timestampAndUnmanagedKeyUpdate.size(); i++) {
            Long timestamp = timestampAndUnmanagedKeyUpdate.getFirst(i);
            UnmanagedKeyUpdate update = timestampAndUnmanagedKeyUpdate.getSecond(i);
            String id = update.getId();
            String key = update.getKey();
            String newValue = update.getValue();
            // Reading before writing lets unchanged values be skipped, so repeated equal counts
            // add no history entries.
            String oldValue = getColumnValue(id, key, timestamp);
            // Every touched key is registered, even when its value is unchanged, so the meta
            // information lists all keys.
            updateHelper.addKey(key);
            if (oldValue == null) {
                updateHelper.insertNewKeyValue(id, key, newValue, timestamp);
            } else if (!newValue.equalsIgnoreCase(oldValue)) {
                updateHelper.deregisterValue(id, key, oldValue, timestamp);
                updateHelper.insertNewKeyValue(id, key, newValue, timestamp);
            }
        }
        // Meta information is stored before the values, and no keys are passed as removed.
        storeMetaInformation(updateHelper.getAllKeys(), new HashSet<>());
        store.put(updateHelper.getKeysValues());
    }

    /**
     * Scans over a column and keeps the value with the newest timestamp for the given id.
     */
    private static final class NewestValueExtractor implements IKeyValueCallback {

        /** Timestamp of the newest value found so far. */
        private long newestTimestamp = 0;

        /** Newest value found so far. */
        private byte[] newestValue = null;

        /** Byte length of the column key. */
        private final int keySize;

        /** Id of the spec item to look for. */
        private final byte[] id;

        /**
         * Constructor for the NewestValueExtractor.
         */
        private NewestValueExtractor(int keySize, String id) {
            // This is the byte length of the column key, used to find where the timestamp starts
            // inside each scanned key.
            this.keySize = keySize;
            this.id = StringUtils.stringToBytes(id);
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void callback(byte[] key, byte[] value) {
            // Get start of the timestamp
            int timestampStartIndex = COLUMN_PREFIX.length + SEPARATOR.length + keySize;
            // Values are stored with an unsigned long which has always 8 byte
            byte[] timestampPart = Arrays.copyOfRange(key, timestampStartIndex, timestampStartIndex + 8);
            // The comparison is a strict greater-than starting from 0, so a value stored at
            // timestamp 0 is never picked up and null is returned.
            long timestamp = ByteArrayUtils.byteArrayToLong(timestampPart);
            // Get the id
            byte[] idPart = Arrays.copyOfRange(key, timestampStartIndex + 8 + SEPARATOR.length, key.length);
            // The scan covers every id in the column, so the id must be compared here; the newest
            // matching id wins.
            if (timestamp > newestTimestamp && Arrays.equals(idPart, id)) {
                this.newestTimestamp = timestamp;
                this.newestValue = value;
            }
        }

        /** @return Newest Value. */
        public String getNewestValue() {
            // Null means no value exists for this id at or before the timestamp.
            if (newestValue == null)
                return null;

            return StringUtils.bytesToString(newestValue);
        }
    }

    /** Class for Updates of unmanaged keys of TimedSpecItems */
    @VisibleForTesting
    static class UnmanagedKeyUpdate {

        /** id of the spec Item */
        private final String id;

        /** new value of the unmanaged key, may be null. */
        private final String value;

        /** key to be updated. */
        private final String key;

        /** The constructor. */
        public UnmanagedKeyUpdate(String id, String value, String key) {
            this.id = id;
            this.value = value;
            this.key = key;
        }

        /** @return id of the spec Item */
        public String getId() {
            return id;
        }

        /** @return new value of the unmanaged key, may be null. */
        public String getValue() {
            return value;
        }

        /** @return key to be updated. */
        public String getKey() {
            return key;
        }

    }

}
