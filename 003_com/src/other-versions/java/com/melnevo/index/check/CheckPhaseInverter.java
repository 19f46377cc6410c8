package com.melnevo.index.check;

import com.google.common.collect.Lists;
import com.melnevo.index.check.CheckPhaseResultIndexBase.RawExtractedValue;

import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor updates the {@link InvertedCheckPhaseResultIndex} by diffing previously stored results with newly
 * stored ones.
 */
public class CheckPhaseInverter extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The batch size for extraction. */
	private static final int BATCH_SIZE = 500;

	/** The index containing the results. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex currentResultIndex;

	/** The previous index containing the results. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultIndex previousResultIndex;

	/** Delta that describes the changes to the results index. */
	@DeltaSource(CheckPhaseResultIndex.class)
	private KeyDelta resultDelta;

	/** The index containing the inverted results. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The {@link CheckPhaseResultDependencyIndex}. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	/** The {@link CheckResultInvalidationIndex}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckResultInvalidationIndex invalidationIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Keys of both added/changed and deleted results are grouped by phase, so a phase whose
		// results vanished entirely still has its inverted rows and dependents updated.
		ListMap<String, String> phaseToChangedPaths = CheckPhaseResultIndexBase
				.splitKeys(resultDelta.getAddedOrChangedKeysAsStrings());
		phaseToChangedPaths.addAll(CheckPhaseResultIndexBase.splitKeys(resultDelta.getDeletedKeysAsStrings()));

		Set<String> additionalUniformPathsToUpdate = new HashSet<>();
		List<String> changedAndDeletedPaths = contentDelta.getAllKeysAsStrings();
		for (String phase : phaseToChangedPaths.getKeys()) {
			List<String> changedPaths = phaseToChangedPaths.getCollection(phase);

			Set<String> allChangedValues = new HashSet<>();
			boolean storeInvertedResults = isRequiringInvertedResultStorage(phase);
			// Paths are handled in batches of 500 so each index lookup and insert stays bounded;
			// changed values are still collected across all batches for the dependency lookup
			// below.
			for (List<String> changedPathsBatch : Lists.partition(changedPaths, BATCH_SIZE)) {
				Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue = determineRawValuesByChangedPlainValue(
						phase, changedPathsBatch);

				allChangedValues.addAll(rawValuesListByChangedPlainValue.keySet());

				// When the phase never needs lookup by value, no inverted rows are written, but
				// the changed values are still gathered so that dependent files get invalidated.
				if (storeInvertedResults) {
					// Entries from files deleted in this content delta are dropped before
					// insertion so the inverted index does not keep values for paths that no
					// longer exist.
					removeRawValuesWithUniformPaths(rawValuesListByChangedPlainValue,
							new HashSet<>(contentDelta.getDeletedKeysAsStrings()));
					invertedResultIndex.insertRawValues(phase, rawValuesListByChangedPlainValue);
				}
			}

			// Files that read one of the changed values, or read results of a changed or deleted
			// path, in the previous revision must be re-analyzed even though their own content is
			// unchanged.
			additionalUniformPathsToUpdate
					.addAll(phaseResultDependencyIndex.getPathsForAccessedValues(phase, allChangedValues));
			additionalUniformPathsToUpdate
					.addAll(phaseResultDependencyIndex.getPathsForAccessedUniformPaths(phase,
							new HashSet<>(changedAndDeletedPaths)));
		}

		// Paths already in the content delta are re-analyzed anyway, so they are not also written
		// to the invalidation index.
		additionalUniformPathsToUpdate.removeAll(changedAndDeletedPaths);

		if (!additionalUniformPathsToUpdate.isEmpty()) {
			PairList<String, Long> invalidationValues = new PairList<>();
			// Every invalidated path gets the same timestamp, that of the scheduling commit.
			additionalUniformPathsToUpdate.forEach(path -> invalidationValues.add(path,
					getSchedulingCommit().getTimestamp()));
			invalidationIndex.setValues(invalidationValues);
		}
	}

	/**
	 * Returns whether the given check phase requires storing inverted results for lookups by the value. If we don't
	 * need this we can skip any storage or deletion of the rows.
	 */
	private static boolean isRequiringInvertedResultStorage(String phase) {
		try {
			// Instantiating the phase is the only way shown to ask whether it needs access by
			// value.
			return ((IGlobalExtractionPhase) CheckRegistry.getInstance().getCheckPhase(phase)
					.newInstance()).needsAccessByValue();
		} catch (IllegalAccessException | InstantiationException e) {
			LOGGER.error("Could not instantiate check phase " + phase, e);
			// On failure, storage falls back to on, so inverted results are kept rather than
			// silently missing.
			return true;
		}
	}

	/** Removes all raw values whose uniform path is contained in the given set of deleted paths. */
	private static void removeRawValuesWithUniformPaths(
			Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue,
			Set<String> deletedKeysAsStrings) {
		for (Collection<RawExtractedValue<?>> rawValuesForPlainValues : rawValuesListByChangedPlainValue
				.values()) {
			rawValuesForPlainValues
					.removeIf(rawExtractedValue -> deletedKeysAsStrings.contains(rawExtractedValue.getUniformPath()));
		}
	}

	/**
	 * Determine the set of new rows for the inverted results by comparing the old and new rows of the result index.
	 */
	private Map<String, List<RawExtractedValue<?>>> determineRawValuesByChangedPlainValue(String phase,
			List<String> paths) throws StorageException {

		// Determine rows in result index.
		List<RawExtractedValue<?>> oldWrappedValues = previousResultIndex.getRawValues(phase, paths);
		// Old and new rows are both read, so values that disappeared are also recomputed and their
		// lists lose the changed paths.
		List<RawExtractedValue<?>> newWrappedValues = currentResultIndex.getRawValues(phase, paths);

		// Construct list of plain values
		Set<String> values = new HashSet<>();
		values.addAll(CollectionUtils
				.map(oldWrappedValues, RawExtractedValue::getValue));
		values.addAll(CollectionUtils
				.map(newWrappedValues, RawExtractedValue::getValue));
		// The index order of this list matches the lists returned by the inverted index below;
		// both loops rely on that position pairing.
		List<String> plainValuesList = new ArrayList<>(values);

		// Determine all rows from inverted index for given set of plain values
		// List is based on the plainValuesList.
		List<List<RawExtractedValue<?>>> rawValuesLists = invertedResultIndex
				.getRawValues(phase, plainValuesList);

		Set<String> pathSet = new HashSet<>(paths);

		// Map the new value lists for each plain value.
		Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue = new HashMap<>();
		for (int i = 0; i < plainValuesList.size(); i++) {
			// A copy is made because the list is edited below, and the unchanged original is
			// needed for the comparison.
			List<RawExtractedValue<?>> rawValuesList = new ArrayList<>(
					CollectionUtils.emptyIfNull(rawValuesLists.get(i)));

			rawValuesListByPlainValue
					.put(plainValuesList.get(i), rawValuesList);

			// Remove all elements with that path, as we'll add the new values anyway.
			rawValuesList.removeIf(rawValue -> pathSet.contains(rawValue.getUniformPath()));
		}

		// Add all new and updated values
		for (RawExtractedValue<?> rawValue : newWrappedValues) {
			// This lookup never misses, because every new value was put into plainValuesList
			// above.
			rawValuesListByPlainValue.get(rawValue.getValue()).add(rawValue);
		}

		// Only return changed value-lists. Some paths within a value-list may have changed but the whole list may have
		// been the same due to only other paths being removed and added again
		for (int i = 0; i < plainValuesList.size(); i++) {
			List<RawExtractedValue<?>> newList = rawValuesListByPlainValue.get(plainValuesList.get(i));
			if (newList != null) {
				// Sorting makes equality independent of insertion order; the comparison assumes
				// the stored lists are kept in this same sorted order.
				Collections.sort(newList);
				List<RawExtractedValue<?>> oldList = rawValuesLists.get(i);
				// A value whose paths were removed and re-added identically is dropped, so it
				// neither triggers a write nor counts as changed for dependency invalidation.
				if (newList.equals(oldList)) {
					rawValuesListByPlainValue.remove(plainValuesList.get(i));
				}
			}
		}

		// Keys are only the plain values whose list of rows actually differs; a list may be empty
		// when all its paths were removed.
		return rawValuesListByPlainValue;
	}

}
