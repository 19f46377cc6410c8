package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Class that loads method mappings and tracks the mapping from parent {@link MethodId}s to MethodIds of the child
 * revision. It can also load {@link MethodInfo}s to check affected code regions for deletions or existence.
 */
public class MethodIdMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MethodIdIndex methodIdIndex;

	private final List<MethodIdIndex> parentMethodIdIndices;

	private final MethodInfoIndex methodInfoIndex;

	/** Map from the old (parent) {@link MethodId}s to the new (current) MethodIds */
	private final List<Map<MethodId, MethodId>> mapChangedMethodIds = new ArrayList<>();

	/** All {@link MethodId}s that keep the same MethodId in the current revision. */
	private final List<Set<MethodId>> mapUnchangedMethodIds = new ArrayList<>();

	/**
	 * All {@link MethodId}s of preloaded files that did no longer exist in the file content
	 */
	private final List<Set<MethodId>> deletedMethodIds = new ArrayList<>();

	/** All files for which we already checked the method regions of the parent revision (e.g. they were preloaded) */
	private final List<Set<String>> preloadedUniformPaths = new ArrayList<>();

	/**
	 * Map for each parent revision that translates from the {@link MethodId}s found for the parent revision to the
	 * {@link MethodLocation}s of that revision.
	 */
	private final List<MethodIdMap> uniformPathToMethodIdMapping = new ArrayList<>();

	/**
	 * A mapping from the current revision MethodIds to the {@link MethodId}s for MethodLocations
	 * (uniform paths + region offsets) This only contains the mapping for the current revision.
	 */
	private MethodIdMap mergedUniformPathToMethodIdMapping;

	/**
	 * All regions that actually existed in the current revision for each uniform path of all regions that have method
	 * info entries for the current revision. For file types that do no have method info entries (e.g. non-java file
	 * types) this is an empty set, even though file regions might exist.
	 */
	private final SetMap<String, OffsetBasedRegion> existingMethodsInFiles = new SetMap<>();

	/**
	 * Set of methods for which there is a change in the body of the method
	 */
	private final Set<MethodId> realChanges = new HashSet<>();

	/**
	 * Creates a {@link MethodIdMapper} that loads and maps MethodIds to their location in the given parent revisions.
	 * In particular, this creates a mapping from the MethodIds of the parent revisions to the child (current) revision
	 * and keeps track of the internal bookkeeping thereof, so that it is known which methods still have the same
	 * MethodId across revisions and for which there was an actual change.
	 * <p>
	 * This also checks whether the methods of a file still exist. This is basically trivial for all methods from the
	 * child revision: They were found, so they must exist therein. For the parent revisions, however, we check whether
	 * this method was deleted. This could be checked trivially, if it wouldn't be for duplicate methods: When you have
	 * two methods on the same line and one of them was deleted, it cannot be determined which one was deleted only from
	 * the caller. Therefore, this tracks the deletion region and the {@link MethodInfo}s from the child revision of
	 * that file. All regions that are not in that list have been deleted!
	 */
	public MethodIdMapper(MethodIdIndex methodIdIndex, List<MethodIdIndex> parentMethodIdIndices,
			MethodInfoIndex methodInfoIndex) {
		this.methodIdIndex = methodIdIndex;
		this.parentMethodIdIndices = parentMethodIdIndices;
		this.methodInfoIndex = methodInfoIndex;

		// Creates the per-parent bookkeeping up front so every get(parentIndex) below finds an
		// entry for each parent.
		for (int parentIndex = 0; parentIndex < parentMethodIdIndices.size(); parentIndex++) {
			preloadedUniformPaths.add(new HashSet<>());
			mapChangedMethodIds.add(new HashMap<>());
			mapUnchangedMethodIds.add(new HashSet<>());
			deletedMethodIds.add(new HashSet<>());
		}
	}

	/**
	 * Loads all mapping from the given index for the given uniformPaths
	 */
	public void preload(int parentIndex, List<String> uniformPaths) throws StorageException {
		preloadedUniformPaths.get(parentIndex).addAll(uniformPaths);
		MethodIdMap methodIdMap = parentMethodIdIndices.get(parentIndex).getAllMappingsFor(uniformPaths);

		// Parents must be preloaded in order 0, 1, 2, ..., since each mapping is appended at
		// position parentIndex.
		Preconditions.checkState(uniformPathToMethodIdMapping.size() == parentIndex);
		uniformPathToMethodIdMapping.add(methodIdMap);
		if (parentIndex == 0) {
			// The merged mapping starts as a copy of the first parent's mapping, so MethodIds of
			// parent 0 stay stable unless changed or deleted.
			mergedUniformPathToMethodIdMapping = new MethodIdMap(uniformPathToMethodIdMapping.get(0));

			// we load the very first parent revision's MethodInfos for the requested uniform paths in order to
			// see whether methods were deleted.
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPaths);

			for (AssociatedMethodInfo info : changedMethodInfos) {
				// Only parent 0 feeds existingMethodsInFiles, which holds the regions that still
				// exist for the checked paths.
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}
	}

	/**
	 * Returns the new unique identifier for the methodId of the current revision. Returns {@link Optional#empty()} when
	 * the parent {@link MethodId} was deleted in the new revision.
	 */
	public Optional<MethodId> translateToNewMethodId(int parentIndex, MethodId parentMethodId) throws StorageException {
		// Results are cached per parent: deleted ids are checked first, then unchanged, then
		// changed ones, and only unknown ids fall through to a lookup.
		if (deletedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.empty();
		} else if (mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId)) {
			return Optional.of(parentMethodId);
		} else if (mapChangedMethodIds.get(parentIndex).containsKey(parentMethodId)) {
			return Optional.of(mapChangedMethodIds.get(parentIndex).get(parentMethodId));
		}

		// Loads the parent's mapping for this file on demand when it was not covered by preload.
		ensureLoaded(parentIndex, parentMethodId.getUniformPath());
		MethodLocation location = uniformPathToMethodIdMapping.get(parentIndex).getMethodLocation(parentMethodId);

		// An id with no known location, or whose region no longer exists, is recorded as deleted
		// so later calls return empty at once.
		if (location == null || !doesMethodLocationExist(location)) {
			deletedMethodIds.get(parentIndex).add(parentMethodId);
			return Optional.empty();

		}
		// Looks up the id that owns this location in the merged mapping, inserting a new id when
		// none does yet.
		MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(location);
		if (newMethodId.equals(parentMethodId)) {
			mapUnchangedMethodIds.get(parentIndex).add(newMethodId);
		} else {
			mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
		}

		return Optional.of(newMethodId);
	}

	/**
	 * Checks whether the method location still exists in the current revision, i.e. whether the known method regions
	 * of its file contain the region of that MethodLocation.
	 */
	private boolean doesMethodLocationExist(MethodLocation location) throws StorageException {
		// Always loads through parent 0, since that is the only parent that fills
		// existingMethodsInFiles.
		ensureLoaded(0, location.getUniformPath());
		Set<OffsetBasedRegion> regionsInFile = existingMethodsInFiles.getCollection(location.getUniformPath());

		// for all uniform paths where we have MethodInfos, we know that all existing entries have been properly
		// guarded in the code, so we can check whether contained methods in that revision have been deleted.
		//
		// However not all file types (e.g. .handlebars) have methodinfos, so they won't exist in our
		// existingMethodsInFiles set even though there are actual regions in that revision. This is why we can't
		// use both mappings independent of one another.
		return regionsInFile == null || regionsInFile.contains(location.getRegion());
	}

	/**
	 * Loads the mapping of the {@link MethodId}s and {@link MethodLocation}s from the method ID index of the given
	 * parent revision.
	 */
	private void ensureLoaded(int parentIndex, String uniformPath) throws StorageException {
		// Each path is loaded at most once per parent; later calls return at once.
		if (preloadedUniformPaths.get(parentIndex).contains(uniformPath)) {
			return;
		}

		preloadedUniformPaths.get(parentIndex).add(uniformPath);
		if (parentIndex == 0) {
			// we load the very first parent revision's MethodInfos for all uniform paths
			// in order to see whether methods were deleted.
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(Collections.singletonList(uniformPath));

			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}

		MethodLocationOffsetMapping methodLocationOffsetMapping = parentMethodIdIndices.get(parentIndex)
				.getAllMappingsFor(uniformPath);

		// Parent 0 is left out here; a missing mapping only gets logged for later parents.
		if (methodLocationOffsetMapping == null && parentIndex > 0) {
			LOGGER.error("No method IDs found for " + uniformPath + " during merge!");
		}

		// Only parent 0 feeds the merged mapping, and it gets a copy, so later changes to the
		// merged mapping do not alter parent 0's own mapping.
		if (parentIndex == 0 && methodLocationOffsetMapping != null) {
			mergedUniformPathToMethodIdMapping.insert(uniformPath, new MethodLocationOffsetMapping(
					methodLocationOffsetMapping));

		}
		// Runs even when the mapping is null, so the null is passed to insert as it stands.
		uniformPathToMethodIdMapping.get(parentIndex).insert(uniformPath, methodLocationOffsetMapping);
	}

	/**
	 * Register a method as deleted in the child revision. This is a method where we either didn't find a
	 * {@link MethodInfo} in the child revision, or where there was a {@link MethodInfo} for which we couldn't determine
	 * its updated location in the child revision.
	 */
	public void registerDeletedMethod(int parentIndex, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		// A location without a known id in this parent is ignored.
		if (parentMethodId == null) {
			return;
		}
		if (parentIndex == 0) {
			// the merged mapping must no longer contain the deleted method
			mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
		}
		deletedMethodIds.get(parentIndex).add(parentMethodId);

	}

	/**
	 * Register the methods that got changed in the child revision. This happens when we find a corresponding
	 * {@link MethodInfo} in the child revision that has a different {@link MethodLocation} than its parent.
	 */
	public void registerChange(int parentIndex, MethodLocation parentMethodLocation, MethodLocation methodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return;
		}
		// Same file: for parent 0 the id keeps its identity and only its region moves. For other
		// parents the merged id for the new location decides whether the parent id is unchanged or
		// changed.
		if (methodLocation.getUniformPath().equals(parentMethodLocation.getUniformPath())) {
			if (parentIndex == 0) {
				// update region of merged ID
				mergedUniformPathToMethodIdMapping.changeRegion(parentMethodId, parentMethodLocation, methodLocation);
				mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
			} else {
				MethodId newMethodId = mergedUniformPathToMethodIdMapping
						.getOrInsertMethodLocation(methodLocation);
				if (!parentMethodId.equals(newMethodId)) {
					mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
				} else {
					mapUnchangedMethodIds.get(parentIndex).add(parentMethodId);
				}
			}
		} else {
			// Moved to another file: parent 0's old id is dropped from the merged mapping first,
			// so the new location gets its own id, which is recorded as a change.
			if (parentIndex == 0) {
				mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
			}
			MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
			mapChangedMethodIds.get(parentIndex).put(parentMethodId, newMethodId);
		}
	}

	/**
	 * Get the {@link MethodId}s deleted from the parent revision. This returns all previously known {@link MethodId}s
	 * that are not referenced by the current revision.
	 */
	public Set<MethodId> getDeletedMethodIds(int parentIndex) {
		// Returns the live set rather than a copy, so ids added later by translateToNewMethodId
		// show up in it.
		return deletedMethodIds.get(parentIndex);
	}

	/**
	 * Get a List of all parent {@link MethodId}s that were deleted or mapped to a different MethodId in the current
	 * revision.
	 */
	public List<MethodId> getUpdatedAndDeletedParentMethodIds(int parentIndex) {
		// Deleted ids come first, then the keys of changed ids; both sets are per parent, so a
		// parent id appears once in each part.
		ArrayList<MethodId> methodIds = new ArrayList<>(deletedMethodIds.get(parentIndex));
		methodIds.addAll(mapChangedMethodIds.get(parentIndex).keySet());
		return methodIds;
	}

	/** Persists the index with the current state of the analysis */
	public void persist() throws StorageException {
		// Only the merged mapping of the current revision is stored; the per-parent mappings are
		// not.
		methodIdIndex.storeUpdatedMappings(mergedUniformPathToMethodIdMapping);
	}

	/**
	 * Register that this method's body changed in the child revision.
	 */
	public void registerRealChange(MethodLocation methodLocation) {
		// Resolved against the merged mapping, so the recorded id is one of the current revision;
		// locations without an id are ignored.
		MethodId methodId = mergedUniformPathToMethodIdMapping.getMethodId(methodLocation);
		if (methodId != null) {
			realChanges.add(methodId);
		}
	}

	/**
	 * Whether this MethodLocation in this parent revision was already inspected for changes (and is thus present in one
	 * of the tracking data structures), or not
	 */
	public boolean hasKnownMapping(int parentIndex, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(parentIndex).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return false;
		}

		// Deleted ids do not count as known mappings.
		return mapUnchangedMethodIds.get(parentIndex).contains(parentMethodId)
				|| mapChangedMethodIds.get(parentIndex).containsKey(parentMethodId);
	}

	/**
	 * Get all {@link MethodId}s of the child revision whose method body has changed with respect to any parent
	 * revision.
	 */
	public Set<MethodId> getMethodIdsInChildRevisionWithChangedMethodBody() {
		return realChanges;
	}
}
