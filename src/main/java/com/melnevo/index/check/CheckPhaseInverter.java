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
 * Inverts the phase results by persisting the by-value index of the phase
 * results.
 */
public class CheckPhaseInverter extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Number of changed paths processed in a batch.
	 */
	private static final int BATCH_SIZE = 500;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex currentResultIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultIndex previousResultIndex;

	@DeltaSource(CheckPhaseResultIndex.class)
	private KeyDelta resultDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckResultInvalidationIndex invalidationIndex;

	@Override
	public void execute() throws StorageException {
		// Keys of the result index encode phase and path; both changed and deleted keys are
		// grouped by phase.
		ListMap<String, String> phaseToChangedPaths = CheckPhaseResultIndexBase
				.splitKeys(resultDelta.getAddedOrChangedKeysAsStrings());
		phaseToChangedPaths.addAll(CheckPhaseResultIndexBase.splitKeys(resultDelta.getDeletedKeysAsStrings()));

		Set<String> additionalUniformPathsToUpdate = new HashSet<>();
		List<String> changedAndDeletedPaths = contentDelta.getAllKeysAsStrings();

		for (String phase : phaseToChangedPaths.getKeys()) {
			List<String> changedPaths = phaseToChangedPaths.getCollection(phase);

			Set<String> allChangedValues = new HashSet<>();
			boolean storeInvertedResults = isRequiringInvertedResultStorage(phase);

			// Batches of BATCH_SIZE paths limit how many values are loaded from the indexes at
			// once.
			for (List<String> changedPathsBatch : Lists.partition(changedPaths, BATCH_SIZE)) {
				Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue = determineRawValuesByChangedPlainValue(
						phase, changedPathsBatch);
				// Changed values are collected even when no inverted storage is needed, because
				// dependents are looked up by them below.
				allChangedValues.addAll(rawValuesListByChangedPlainValue.keySet());

				if (storeInvertedResults) {
					// Values from deleted files must not stay in the inverted index, so they are
					// removed before inserting.
					removeRawValuesWithUniformPaths(rawValuesListByChangedPlainValue,
							new HashSet<>(contentDelta.getDeletedKeysAsStrings()));
					invertedResultIndex.insertRawValues(phase, rawValuesListByChangedPlainValue);
				}
			}

			// Just collect all uniform paths that are adjacent to the added/changed/deleted
			// paths.
			additionalUniformPathsToUpdate.addAll(
					phaseResultDependencyIndex.getPathsForAccessedValues(phase, allChangedValues));
			// Elements that read a changed or deleted path of this phase must also be rechecked.
			additionalUniformPathsToUpdate.addAll(phaseResultDependencyIndex
					.getPathsForAccessedUniformPaths(phase, new HashSet<>(changedAndDeletedPaths)));
		}

		// Paths already changed in this delta are processed anyway, so they are not invalidated
		// again.
		CollectionUtils.removeAll(additionalUniformPathsToUpdate, changedAndDeletedPaths);
		if (!additionalUniformPathsToUpdate.isEmpty()) {
			PairList<String, Long> invalidationValues = new PairList<>();
			// All invalidated paths get the scheduling commit's timestamp.
			additionalUniformPathsToUpdate.forEach(path -> invalidationValues.add(path,
					getSchedulingCommit().getTimestamp()));
			invalidationIndex.setValues(invalidationValues);
		}
	}

	private static boolean isRequiringInvertedResultStorage(String phase) {
		try {
			return ((IGlobalExtractionPhase<?, ?>) CheckRegistry.getInstance().getCheckPhase(phase).newInstance())
					.needsAccessByValue();
		} catch (IllegalAccessException | InstantiationException e) {
			LOGGER.error("Could not instantiate check phase " + phase, e);
			// When the phase cannot be instantiated, inverted results are stored anyway, so
			// by-value access stays complete.
			return true;
		}
	}

	/**
	 * Strips out extracted values belonging to uniform paths that were deleted.
	 */
	private static void removeRawValuesWithUniformPaths(
			Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue, Set<String> deletedKeysAsStrings) {
		for (Collection<RawExtractedValue<?>> rawValuesForPlainValues : rawValuesListByChangedPlainValue.values()) {
			rawValuesForPlainValues.removeIf(rawExtractedValue -> deletedKeysAsStrings.contains(rawExtractedValue.getUniformPath()));
		}
	}

	/**
	 * Determines the updated lists of raw values in the inverted index for all
	 * plain values extracted for the given paths in the previous or current
	 * result index.
	 * <p>
	 * The lists stored in the inverted index are loaded, the values of the given
	 * paths are replaced by their current ones, and plain values whose sorted list
	 * did not change are omitted from the result.
	 */
	private Map<String, List<RawExtractedValue<?>>> determineRawValuesByChangedPlainValue(String phase,
			List<String> paths) throws StorageException {
		// Old and new values are both needed: a value no longer extracted must still have its list
		// updated to drop these paths.
		List<RawExtractedValue<?>> oldWrappedValues = previousResultIndex.getRawValues(phase, paths);
		List<RawExtractedValue<?>> newWrappedValues = currentResultIndex.getRawValues(phase, paths);

		Set<String> values = new HashSet<>();
		values.addAll(CollectionUtils.map(oldWrappedValues, RawExtractedValue::getValue));
		values.addAll(CollectionUtils.map(newWrappedValues, RawExtractedValue::getValue));
		List<String> plainValuesList = new ArrayList<>(values);

		// The returned lists are matched to plainValuesList by position.
		List<List<RawExtractedValue<?>>> rawValuesLists = invertedResultIndex.getRawValues(phase, plainValuesList);

		Set<String> pathSet = new HashSet<>(paths);
		Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue = new HashMap<>();

		// Initialize map by loading old stuff and removing all given paths from
		// the plain value lists.
		for (int i = 0; i < plainValuesList.size(); i++) {
			List<RawExtractedValue<?>> rawValuesList = new ArrayList<>(
					CollectionUtils.emptyIfNull(rawValuesLists.get(i)));
			rawValuesListByPlainValue.put(plainValuesList.get(i), rawValuesList);

			// Removes all the values for the given paths, as their current values are
			// added below.
			rawValuesList.removeIf(rawValue -> pathSet.contains(rawValue.getUniformPath()));
		}

		// Add the current raw extracted values of the given paths to the lists.
		for (RawExtractedValue<?> rawValue : newWrappedValues) {
			// Every new value was added to the value set above, so the lookup never returns null.
			rawValuesListByPlainValue.get(rawValue.getValue()).add(rawValue);
		}

		// Iterate through all plain values now and check if anything was removed or
		// added such that we can strip the values where no actual changed happened.
		for (int i = 0; i < plainValuesList.size(); i++) {
			List<RawExtractedValue<?>> newList = rawValuesListByPlainValue.get(plainValuesList.get(i));
			// This check is redundant, it just makes sure the following check 
			// "newList.equals(oldList)" doesn't produce a NullPointerException.
			if (newList != null) {
				// Sorting gives a stable order so the comparison with the stored list ignores
				// insertion order.
				Collections.sort(newList);

				// Drop the plain value if its list matches exactly what was stored before.
				List<RawExtractedValue<?>> oldList = rawValuesLists.get(i);
				// A stored null list never equals a new list, so newly appearing values are always
				// kept.
				if (newList.equals(oldList)) {
					rawValuesListByPlainValue.remove(plainValuesList.get(i));
				}
			}
		}

		return rawValuesListByPlainValue;
	}
}
