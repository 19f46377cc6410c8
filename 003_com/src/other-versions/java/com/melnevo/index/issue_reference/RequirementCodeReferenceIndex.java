package com.melnevo.index.issue_reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.issue_reference.RequirementCodeReference;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keys are requirement ids; each value lists the code references to that requirement across all
 * files.
 */
@Index(name = RequirementCodeReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class RequirementCodeReferenceIndex extends SerializationBasedValueIndex<ArrayList<RequirementCodeReference>>
		implements IProjectIndex {

	public static final String INDEX_NAME = "requirement-code-reference";

	/**
	 * Key that is always stored with an empty list as value, so the index always
	 * contains at least one entry.
	 */
	public static final String NON_EMPTY_KEY = "##non-empty##";

	public RequirementCodeReferenceIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the index entries as follows:
	 * <ul>
	 * <li>Update (replace) all entries for paths that are part of the content
	 * delta, and all entries with a link from these paths
	 * <li>Remove all entries for paths that were part of the content delta, but not
	 * detected anymore
	 * </ul>
	 */
	public void updateRequirementCodeReferences(Set<String> updatedUniformPaths,
			List<String> requirementIdsThatNeedUpdate,
			PairList<String, ArrayList<RequirementCodeReference>> referencesForUpdatedUniformPaths)
			throws StorageException {

		// requirement id -> previously stored requirement code references
		PairList<String, ArrayList<RequirementCodeReference>> entriesToBeUpdated = PairList
				.zip(requirementIdsThatNeedUpdate, getValues(requirementIdsThatNeedUpdate))
				.filter((reqId, oldReferences) -> oldReferences != null);


		// any requirement id that needs to get removed from this index
		List<Integer> entriesToRemove = new ArrayList<>();
		// Ids whose lists become empty are removed from the store; if the same id also has new
		// references, the later setValues writes it again.
		List<String> requirementIdsToRemove = new ArrayList<>();

		// Old references from updated paths are dropped here so that adding the new references
		// does not create duplicates.
		for (int i = 0; i < entriesToBeUpdated.getFirstList().size(); i++) {

			List<RequirementCodeReference> references = entriesToBeUpdated.getSecond(i);

			// In case we know that a file has been modified, we remove all references from this file,
			// so we can afterwards add them again safely, without creating duplicates
			List<RequirementCodeReference> referencesToRemove = new ArrayList<>();
			for (RequirementCodeReference reference : references) {
				if (updatedUniformPaths.contains(reference.getUniformPath())) {
					referencesToRemove.add(reference);
				}
			}
			references.removeAll(referencesToRemove);

			// after removing all references, we might get empty requirement entries, which have to be removed
			if (references.isEmpty()) {
				entriesToRemove.add(i);
				requirementIdsToRemove.add(entriesToBeUpdated.getFirst(i));
			}
		}
		// remove from the back so the remaining indices stay valid
		Collections.reverse(entriesToRemove);
		// Removal starts from the highest index, so the earlier positions still to be removed do
		// not shift.
		entriesToRemove.forEach(entriesToBeUpdated::remove);

		// New references may repeat an id already present; toMap merges those lists with a union.
		entriesToBeUpdated.addAll(referencesForUpdatedUniformPaths);

		// merge the references of entries with the same requirement id
		Map<String, ArrayList<RequirementCodeReference>> mergedEntriesToBeUpdated = entriesToBeUpdated
				.toMap((existingReferences, newReferences) ->
						(ArrayList<RequirementCodeReference>) CollectionUtils.unionList(existingReferences, newReferences));

		// Runs before setValues, so an id that is both removed and re-added ends up stored.
		removeValues(requirementIdsToRemove);

		PairList<String, ArrayList<RequirementCodeReference>> valuesToSet = new PairList<>(mergedEntriesToBeUpdated);

		// always store the non-empty key
		valuesToSet.add(NON_EMPTY_KEY, new ArrayList<>());

		// The NON_EMPTY_KEY entry is written on every update, so the index is never empty even
		// when there are no references.
		setValues(valuesToSet);
	}

}
