package com.melnevo.index.issue_reference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persisted Index acting as a storage wrapper for analysis results for the creation of code references. This index
 * stores the {@link SpecItemCodeReference SpecItemCodeReference's} of every Spec Item, which is fed and build up
 * whenever the code analysis is run for a revision.
 */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SpecItemCodeReferenceIndex extends SerializationBasedValueIndex<ArrayList<SpecItemCodeReference>>
		implements IProjectIndex {

	/** Key under which the index is registered. */
	public static final String INDEX_NAME = "spec-item-code-reference";

	/**
	 * Hidden key which is written on every update, even if no code references were found in a revision.
	 */
	public static final String NON_EMPTY_KEY = "##non-empty##";

	/** Constructor */
	public SpecItemCodeReferenceIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given mapping from spec item Ids to code references in the index, combined with the previously stored code
	 * references.
	 *
	 * @param updatedUniformPaths               - Set of all uniform paths that were processed by the code-code reference
	 *                                          indexer of the current revision.
	 * @param specItemIdsThatNeedUpdate         - list of all spec item ids that were part of the current revision or
	 *                                          referenced by code but not part of the current revision
	 * @param specItemCodeReferencesBySpecItemId -Map of the new code references by spec item Id
	 * @return the spec-item Ids which have no code references anymore after the update.
	 */
	public Set<String> updateSpecItemCodeReferences(Set<String> updatedUniformPaths,
													List<MelnevoIssue.MelnevoIssueId> specItemIdsThatNeedUpdate,
													Map<MelnevoIssue.MelnevoIssueId, ArrayList<SpecItemCodeReference>> specItemCodeReferencesBySpecItemId)
			throws StorageException {
		// Collects all writes and removals first, then applies them in two batch calls after the
		// loop.
		SpecItemCodeReferenceIndexUpdate update = new SpecItemCodeReferenceIndexUpdate();
		// Iterates ids and their stored values in parallel; getValues must return the values in
		// the order of the requested keys, with null for absent keys.
		CollectionUtils.forEach(specItemIdsThatNeedUpdate,
				getValues(specItemIdsThatNeedUpdate.stream().map(MelnevoIssue.MelnevoIssueId::getInternalId).collect(
						Collectors.toList())), (specItemId, specItemCodeReferences) -> {
					ArrayList<SpecItemCodeReference> updatedSpecItemCodeReferences =
							specItemCodeReferencesBySpecItemId.get(specItemId);
					// No stored entry exists yet, so the new list is taken as is; if that list is
					// null or empty the id is only queued for removal.
					if (specItemCodeReferences == null) {
						// It was the first time we encountered a code reference for this spec item
						update.setNewSpecItemReferences(specItemId, updatedSpecItemCodeReferences);
						return;
					}
					// Drops every old reference located in a processed file before adding the new
					// ones, so a reference moved or deleted in that file is not kept twice or left
					// behind. References in untouched files are kept.
					specItemCodeReferences
							.removeIf(specItemCodeReference -> updatedUniformPaths
									.contains(specItemCodeReference.getUniformPath()));
					if (!CollectionUtils.isNullOrEmpty(updatedSpecItemCodeReferences)) {
						specItemCodeReferences.addAll(updatedSpecItemCodeReferences);
					}
					update.setNewSpecItemReferences(specItemId, specItemCodeReferences);
				});

		// Removals are applied before the writes; an id is never in both lists because
		// setNewSpecItemReferences puts it in exactly one.
		removeValues(update.requirementIdsToRemove);
		// The hidden key is written on every update, even if no code references were found.
		update.entriesToBeUpdated.add(NON_EMPTY_KEY, new ArrayList<>());
		setValues(update.entriesToBeUpdated);

		// Excludes hidden keys from the returned ids so callers see only real spec items.
		return CollectionUtils.filterToSet(update.requirementIdsToRemove,
				Predicate.not(internalId -> isHiddenKey(internalId)));
	}

	/** Struct for an update to the index with all new and old values to either update or remove */
	private static class SpecItemCodeReferenceIndexUpdate {
		/** Values which should be updated in this index update */
		private final PairList<String, ArrayList<SpecItemCodeReference>> entriesToBeUpdated = new PairList<>();
		/** Keys which should be deleted in this index update */
		private final List<String> requirementIdsToRemove = new ArrayList<>();

		private void setNewSpecItemReferences(MelnevoIssue.MelnevoIssueId specItemId,
											  ArrayList<SpecItemCodeReference> specItemCodeReferences) {
			// An empty or null list means the spec item has no code references left, so its key is
			// deleted instead of storing an empty list.
			if (CollectionUtils.isNullOrEmpty(specItemCodeReferences)) {
				requirementIdsToRemove.add(specItemId.getInternalId());
			} else {
				// Sorted in place before storing, so the persisted order does not depend on file
				// processing order.
				specItemCodeReferences.sort(SpecItemCodeReference::compareTo);
				entriesToBeUpdated.add(specItemId.getInternalId(), specItemCodeReferences);
			}
		}
	}

}
