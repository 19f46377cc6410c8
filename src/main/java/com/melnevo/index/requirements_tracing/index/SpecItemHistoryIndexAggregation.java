/*
 * Gives read-only access to spec item history by routing each call to one of two indexes, chosen
 * by whether a column is one of the describer's unmanaged keys. Lookups by id always go to the
 * main history index. Column metadata goes to the unmanaged-keys index for unmanaged keys and to
 * the main index otherwise. Queries mixing both kinds of column are split by ColumnExtractor, run
 * against both indexes, and merged back into one row per id with columns in caller order.
 */
package com.melnevo.index.requirements_tracing.index;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Aggregated access to spec items, unifying different partitions using transparent, readonly access */
public class SpecItemHistoryIndexAggregation implements IKeyedObjectIndex<SpecItem> {

	/**
	 * Shared with the main history index so both partitions agree on which keys are unmanaged and
	 * on their types.
	 */
	private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = SpecItemHistoryIndex.DESCRIBER;

	private final SpecItemHistoryIndex specItemHistoryIndex;
	private final SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;
	/**
	 * Filled once in the constructor and only read afterwards; it decides, per column, which
	 * partition answers.
	 */
	private final Set<String> unmanagedKeys = new HashSet<>();

	@VisibleForTesting
	SpecItemHistoryIndexAggregation(SpecItemHistoryIndex specItemHistoryIndex, SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.specItemUnmanagedKeysHistoryIndex = specItemUnmanagedKeysHistoryIndex;
		unmanagedKeys.addAll(DESCRIBER.getUnmanagedKeys());
	}

	/** Use given commit id to open the index in history mode */
	public static SpecItemHistoryIndexAggregation of(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException {
		// The main history index is opened without access options, while the unmanaged-keys index
		// below is opened in read-history mode at the given commit.
		SpecItemHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
		SpecItemUnmanagedKeysHistoryIndex unmanagedKeysHistoryIndex = projectStorageSystem.openProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class,
				IndexUtils.createReadHistoryAccessOption(commit));
		return new SpecItemHistoryIndexAggregation(historyIndex, unmanagedKeysHistoryIndex);
	}

	public IKeyedObjectDescriber<SpecItem> getDescriber() {
		return DESCRIBER;
	}

	public SpecItem getById(MelnevoIssue.MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}

	@Override
	public SpecItem getById(String id) throws StorageException {
		return specItemHistoryIndex.getById(id);
	}

	@Override
	public SpecItem getById(String id, long timestamp) throws StorageException {
		return specItemHistoryIndex.getById(id, timestamp);
	}

	/**
	 * Unmanaged keys come first, typed from the describer rather than read from storage, followed
	 * by whatever columns the main history index reports.
	 */
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> knownColumns = new PairList<>();
		unmanagedKeys.forEach(key -> knownColumns.add(key, DESCRIBER.getType(key)));
		knownColumns.addAll(specItemHistoryIndex.getKnownColumns());
		return knownColumns;
	}

	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		if (unmanagedKeys.contains(columnName)) {
			return specItemUnmanagedKeysHistoryIndex.getColumnType(columnName);
		}
		return specItemHistoryIndex.getColumnType(columnName);
	}

	public List<String> getKnownValues(String key) throws StorageException {
		if (unmanagedKeys.contains(key)) {
			return specItemUnmanagedKeysHistoryIndex.getKnownValues(key);
		}
		return specItemHistoryIndex.getKnownValues(key);
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns) throws StorageException {
		return query(valueColumns, exactValueColumns, Long.MAX_VALUE - 1);
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns, long timestamp)
			throws StorageException {
		// Splits both column lists by partition while keeping each side's relative order, which
		// updateValues relies on to read result arrays by position.
		ColumnExtractor columnExtractor = new ColumnExtractor(valueColumns, exactValueColumns, unmanagedKeys);

		// With no unmanaged columns requested, the main index answers the whole query and no merge
		// happens.
		if (columnExtractor.unmanagedKeysValuesColumns.isEmpty() && columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			return specItemHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		}

		// Fetched before the unmanaged-keys query in both remaining branches, because that index
		// needs the id-to-timestamp map from the main index as of the given timestamp.
		Map<String, Long> allSpecItemIdsAndLastUpdatedTimestamps = specItemHistoryIndex.getAllIdsAndTimestamps(timestamp);

		// With only unmanaged columns requested, the unmanaged-keys index gets the caller's
		// original lists, so its output already matches caller column order.
		if (columnExtractor.historyValueColumns.isEmpty() && columnExtractor.historyExactValueColumns.isEmpty()) {
			return specItemUnmanagedKeysHistoryIndex.query(valueColumns, exactValueColumns, timestamp, allSpecItemIdsAndLastUpdatedTimestamps);
		}

		List<TimedShallowObjectState> historyResults = specItemHistoryIndex.query(columnExtractor.historyValueColumns,
				columnExtractor.historyExactValueColumns, timestamp);
		List<TimedShallowObjectState> unmanagedKeysResults = specItemUnmanagedKeysHistoryIndex.query(columnExtractor.unmanagedKeysValuesColumns,
				columnExtractor.unmanagedKeysExactValueColumns, timestamp, allSpecItemIdsAndLastUpdatedTimestamps);

		// Maps each requested column name to its slot in the caller's layout: value columns first,
		// then exact-match columns.
		Map<String, Integer> valueColumnToIndexMapping = createColumnToIndexMapping(valueColumns, exactValueColumns.getFirstList());

		return mergeResults(historyResults, unmanagedKeysResults, columnExtractor, valueColumnToIndexMapping);
	}

	/**
	 * Results are keyed by id, so an id returned by only one partition still appears, with only
	 * that partition's columns filled. Output order follows HashMap iteration, not the input
	 * lists.
	 */
	private static List<TimedShallowObjectState> mergeResults(List<TimedShallowObjectState> historyResults,
			List<TimedShallowObjectState> unmanagedKeysResults, ColumnExtractor columnExtractor, Map<String, Integer> valueColumnToIndexMapping) {
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		// Equals the caller's value-column count plus exact-column count, because the extractor
		// only partitions those lists without adding or dropping entries.
		Integer numberOfColumns = columnExtractor.historyValueColumns.size() + columnExtractor.historyExactValueColumns.size()
				+ columnExtractor.unmanagedKeysValuesColumns.size() + columnExtractor.unmanagedKeysExactValueColumns.size();
		historyResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping, columnExtractor.historyValueColumns,
				columnExtractor.historyExactValueColumns, numberOfColumns));
		unmanagedKeysResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping,
				columnExtractor.unmanagedKeysValuesColumns, columnExtractor.unmanagedKeysExactValueColumns, numberOfColumns));
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	private static Map<String, Integer> createColumnToIndexMapping(List<String> valueColumns, List<String> exactValueColumns) {
		Map<String, Integer> mapping = new HashMap<>();
		for (int i = 0; i < valueColumns.size(); i++) {
			mapping.put(valueColumns.get(i), i);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			// Exact-match columns are offset by the value-column count; a name listed twice ends
			// up mapped to its last position.
			mapping.put(exactValueColumns.get(i), valueColumns.size() + i);
		}
		return mapping;
	}

	/**
	 * Copies one partition's row into the merged row for its id, creating an empty row of
	 * numberOfColumns slots on first sight. For example, caller value columns [a, u], exact [(b,
	 * x)], unmanaged {u} give the mapping a→0, u→1, b→2. The history row's slot 0 (a) goes to 0
	 * and slot 1 (b) to 2. The unmanaged row's slot 0 (u) goes to 1.
	 */
	private static void updateValues(Map<String, TimedShallowObjectState> idToObjectState, TimedShallowObjectState objectState,
			Map<String, Integer> valueColumnToIndexMapping, List<String> valueColumns, PairList<String, String> exactValueColumns,
			Integer numberOfColumns) {
		SortedMap<Long, String>[] valuesOverTime = objectState.getValuesOverTime();
		String id = objectState.getId();
		TimedShallowObjectState object = idToObjectState.computeIfAbsent(id, newId -> new TimedShallowObjectState(newId, numberOfColumns));
		for (int i = 0; i < valueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(valueColumns.get(i));
			object.insertValues(valueColumnIndex, valuesOverTime[i]);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(exactValueColumns.getFirst(i));
			// Within a partition's result, its exact-match columns follow its own value columns,
			// so they are read at a local offset and written at the caller-layout slot.
			object.insertValues(valueColumnIndex, valuesOverTime[valueColumns.size() + i]);
		}
	}

	/**
	 * Partitions the requested columns into those served by the main history index and those that
	 * are unmanaged keys.
	 */
	private static class ColumnExtractor {

		private final List<String> historyValueColumns;
		private final List<String> unmanagedKeysValuesColumns;
		private final PairList<String, String> historyExactValueColumns;
		private final PairList<String, String> unmanagedKeysExactValueColumns;

		private ColumnExtractor(List<String> valueColumns, PairList<String, String> exactValueColumns, Set<String> unmanagedKeys) {
			// Both filters test the same set, so each value column lands in exactly one of the two
			// lists.
			historyValueColumns = CollectionUtils.filter(valueColumns, Predicate.not(unmanagedKeys::contains));
			unmanagedKeysValuesColumns = CollectionUtils.filter(valueColumns, unmanagedKeys::contains);

			historyExactValueColumns = new PairList<>();
			unmanagedKeysExactValueColumns = new PairList<>();
			// Exact-match pairs are split by key name and keep their required value.
			for (int i = 0; i < exactValueColumns.size(); i++) {
				String keyName = exactValueColumns.getFirst(i);
				String exactValue = exactValueColumns.getSecond(i);
				if (unmanagedKeys.contains(keyName)) {
					unmanagedKeysExactValueColumns.add(keyName, exactValue);
				} else {
					historyExactValueColumns.add(keyName, exactValue);
				}
			}
		}
	}
}
