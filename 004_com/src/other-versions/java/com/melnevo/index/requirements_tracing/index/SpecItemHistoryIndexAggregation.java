/*
 * Combines two spec item history indexes behind one query interface: columns named in the
 * describer's unmanaged keys are served by the unmanaged-keys index, and all other columns by the
 * main history index. The static factories open both indexes from a storage system, and the
 * constructor fixes the unmanaged key set that every routing method consults. A query splits its
 * columns with ColumnExtractor and sends each part to its index. When both indexes are involved,
 * the per-id results are merged into states laid out in the caller's column order.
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
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that aggregates the results of {@link SpecItemHistoryIndex} and {@link SpecItemUnmanagedKeysHistoryIndex}.
 * In query results, the data of both indexes is combined into a single {@link TimedShallowObjectState}.
 */
public class SpecItemHistoryIndexAggregation implements IKeyedObjectIndex<SpecItem> {

	/**
	 * Shared with SpecItemHistoryIndex, so column types and the set of unmanaged keys come from
	 * the same describer on both sides.
	 */
	private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = SpecItemHistoryIndex.DESCRIBER;
	private final SpecItemHistoryIndex specItemHistoryIndex;
	private final SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;
	/**
	 * Filled once in the constructor; membership in this set decides which index answers a column
	 * lookup or a part of a query.
	 */
	private final Set<String> unmanagedKeys = new HashSet<>();

	/**
	 * Constructor that is used by the static factory method and by unit tests.
	 */
	@VisibleForTesting
	SpecItemHistoryIndexAggregation(SpecItemHistoryIndex specItemHistoryIndex,
									SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.specItemUnmanagedKeysHistoryIndex = specItemUnmanagedKeysHistoryIndex;
		unmanagedKeys.addAll(DESCRIBER.getUnmanagedKeys());
	}

	/**
	 * Turns the commit into a read history access option and delegates to the other factory.
	 */
	public static SpecItemHistoryIndexAggregation of(SchemaAwareStorageSystem projectStorageSystem,
													 CommitDescriptor commit) throws StorageException {
		return of(projectStorageSystem, IndexUtils.createReadHistoryAccessOption(commit));
	}

	public static SpecItemHistoryIndexAggregation of(SchemaAwareStorageSystem projectStorageSystem,
													 HistoryAccessOption historyAccessOption) throws StorageException {
		// Only the unmanaged-keys index is opened with the history access option; the main history
		// index is opened with null.
		SpecItemHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
		SpecItemUnmanagedKeysHistoryIndex unmanagedKeysHistoryIndex = projectStorageSystem
				.openProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class, historyAccessOption);
		return new SpecItemHistoryIndexAggregation(historyIndex, unmanagedKeysHistoryIndex);
	}

	public IKeyedObjectDescriber<SpecItem> getDescriber() {
		return DESCRIBER;
	}

	/** {@inheritDoc} */
	@Override
	public SpecItem getById(String id) throws StorageException {
		return specItemHistoryIndex.getById(id);
	}

	public SpecItem getById(MelnevoIssue.MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}

	/**
	 * Lists every unmanaged key first, typed through the describer, followed by the columns the
	 * main history index reports.
	 */
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> knownColumns = new PairList<>();
		unmanagedKeys.forEach(key -> knownColumns.add(key, DESCRIBER.getType(key)));
		knownColumns.addAll(specItemHistoryIndex.getKnownColumns());
		return knownColumns;
	}

	/**
	 * Unmanaged columns are answered by the unmanaged-keys index and any other name by the main
	 * history index; getKnownValues routes the same way.
	 */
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

	/**
	 * Uses Long.MAX_VALUE - 1 as the timestamp bound, so every entry up to that value is
	 * considered.
	 */
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns)
			throws StorageException {
		return query(valueColumns, exactValueColumns, Long.MAX_VALUE - 1);
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
											   long timestamp) throws StorageException {
		// Splits both column lists into the parts each index manages, keeping their order.
		ColumnExtractor columnExtractor = new ColumnExtractor(valueColumns, exactValueColumns, unmanagedKeys);

		// With no unmanaged column, the main history index answers the whole query alone and
		// nothing is merged.
		if (columnExtractor.unmanagedKeysValuesColumns.isEmpty()
				&& columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			return specItemHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		}

		// Holds the ids still present at the timestamp, each with its newest update time; the
		// unmanaged-keys index receives this map on both paths that query it.
		Map<String, Long> allSpecItemIdsAndLastUpdatedTimestamps = specItemHistoryIndex.getAllIdsAndTimestamps(timestamp);
		// With only unmanaged columns, that index answers the whole query using the original
		// column lists.
		if (columnExtractor.historyValueColumns.isEmpty() && columnExtractor.historyExactValueColumns.isEmpty()) {
			return specItemUnmanagedKeysHistoryIndex.query(valueColumns, exactValueColumns, timestamp,
					allSpecItemIdsAndLastUpdatedTimestamps);
		}

		List<TimedShallowObjectState> historyResults = specItemHistoryIndex
				.query(columnExtractor.historyValueColumns, columnExtractor.historyExactValueColumns,
						timestamp);
		List<TimedShallowObjectState> unmanagedKeysResults = specItemUnmanagedKeysHistoryIndex
				.query(columnExtractor.unmanagedKeysValuesColumns, columnExtractor.unmanagedKeysExactValueColumns,
						timestamp, allSpecItemIdsAndLastUpdatedTimestamps);
		// Maps each requested column name to its slot in the combined result: value columns first,
		// then exact-value columns. Example: valueColumns [a, u] and exact [(b, x)] give a→0, u→1,
		// b→2; a name given in both lists keeps the later, exact-value slot.
		Map<String, Integer> valueColumnToIndexMapping = createColumnToIndexMapping(valueColumns,
				exactValueColumns.getFirstList());
		return mergeResults(historyResults, unmanagedKeysResults, columnExtractor, valueColumnToIndexMapping);
	}

	/**
	 * Builds one state per id found in either result list, filling in the history results first
	 * and then the unmanaged ones on the same object. An id returned by only one index therefore
	 * gets no values inserted into the other index's slots. The returned list follows HashMap
	 * iteration order.
	 */
	private static List<TimedShallowObjectState> mergeResults(List<TimedShallowObjectState> historyResults,
															  List<TimedShallowObjectState> unmanagedKeysResults,
															  ColumnExtractor columnExtractor,
															  Map<String, Integer> valueColumnToIndexMapping) {
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		// The four split lists partition the caller's columns, so this equals the combined column
		// count and sizes every merged state.
		Integer numberOfColumns = columnExtractor.historyValueColumns.size()
				+ columnExtractor.historyExactValueColumns.size()
				+ columnExtractor.unmanagedKeysValuesColumns.size()
				+ columnExtractor.unmanagedKeysExactValueColumns.size();
		historyResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping,
				columnExtractor.historyValueColumns, columnExtractor.historyExactValueColumns,
				numberOfColumns));
		unmanagedKeysResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping,
				columnExtractor.unmanagedKeysValuesColumns, columnExtractor.unmanagedKeysExactValueColumns,
				numberOfColumns));
		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	private static Map<String, Integer> createColumnToIndexMapping(List<String> valueColumns,
																   List<String> exactValueColumns) {
		Map<String, Integer> mapping = new HashMap<>();
		for (int i = 0; i < valueColumns.size(); i++) {
			mapping.put(valueColumns.get(i), i);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			mapping.put(exactValueColumns.get(i), valueColumns.size() + i);
		}
		return mapping;
	}

	/** Updates (or creates) the values of the given object state based on the current result. */
	private static void updateValues(Map<String, TimedShallowObjectState> idToObjectState,
									 TimedShallowObjectState objectState,
									 Map<String, Integer> valueColumnToIndexMapping,
									 List<String> valueColumns, PairList<String, String> exactValueColumns,
									 Integer numberOfColumns) {
		// A sub-result holds its sub-query's value columns first and then its exact-value columns,
		// so position i is mapped back to a combined slot through the column name. Example: with
		// combined slots a→0, u→1, b→2, the unmanaged sub-query [u] puts its valuesOverTime[0]
		// into slot 1.
		SortedMap<Long, String>[] valuesOverTime = objectState.getValuesOverTime();
		String id = objectState.getId();
		// Created only for the first result seen for this id, so values from the second index land
		// in the same state.
		TimedShallowObjectState object = idToObjectState
				.computeIfAbsent(id, (newId) -> new TimedShallowObjectState(newId, numberOfColumns));
		for (int i = 0; i < valueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(valueColumns.get(i));
			object.insertValues(valueColumnIndex, valuesOverTime[i]);
		}
		for (int i = 0; i < exactValueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(exactValueColumns.getFirst(i));
			object.insertValues(valueColumnIndex, valuesOverTime[valueColumns.size() + i]);
		}
	}

	/** Splits the value columns and exact value columns into those managed by each of the two indexes. */
	private static class ColumnExtractor {

		private final List<String> historyValueColumns;
		private final List<String> unmanagedKeysValuesColumns;
		private final PairList<String, String> historyExactValueColumns;
		private final PairList<String, String> unmanagedKeysExactValueColumns;

		/**
		 * Partitions both lists by membership in the unmanaged key set while preserving each
		 * list's order, which updateValues relies on to read sub-results by position.
		 */
		private ColumnExtractor(List<String> valueColumns, PairList<String, String> exactValueColumns,
								Set<String> unmanagedKeys) {
			this.historyValueColumns = CollectionUtils.filter(valueColumns, Predicate.not(unmanagedKeys::contains));
			this.unmanagedKeysValuesColumns = CollectionUtils.filter(valueColumns, unmanagedKeys::contains);
			this.historyExactValueColumns = new PairList<>();
			this.unmanagedKeysExactValueColumns = new PairList<>();
			for (int i = 0; i < exactValueColumns.size(); i++) {
				String keyName = exactValueColumns.getFirst(i);
				String exactValue = exactValueColumns.getSecond(i);
				if (unmanagedKeys.contains(keyName)) {
					this.unmanagedKeysExactValueColumns.add(keyName, exactValue);
				} else {
					this.historyExactValueColumns.add(keyName, exactValue);
				}
			}
		}
	}
}
