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
 * Maps {@link MethodId}s from older index revisions to their representatives in the current revision as well as
 * {@link MethodId}s that have been deleted.
 */
public class MethodIdMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MethodIdIndex methodIdIndex;
	private final List<MethodIdIndex> parentMethodIdIndices;
	private final MethodInfoIndex methodInfoIndex;

	/**
	 * Maps from ParentMethodIds to their representative in the current revision
	 * (index 0 = child test gap index).
	 */
	private final List<Map<MethodId, MethodId>> mapChangedMethodIds = new ArrayList<>();

	/** Set of unchanged MethodIds (index 0 = child test gap index). */
	private final List<Set<MethodId>> mapUnchangedMethodIds = new ArrayList<>();

	/** Set of deleted MethodIds (index 0 = child test gap index). */
	private final List<Set<MethodId>> deletedMethodIds = new ArrayList<>();

	/**
	 * Paths already fetched per parent index, so ensureLoaded queries storage at most once per
	 * path and index.
	 */
	private final List<Set<String>> preloadedUniformPaths = new ArrayList<>();

	/** List of MethodIds in parent revisions (index 0 = child test gap index). */
	private final List<MethodIdMap> uniformPathToMethodIdMapping = new ArrayList<>();
	/**
	 * List of MethodIds that should be persisted eventually (index 0 = child test
	 * gap index).
	 */

	private MethodIdMap mergedUniformPathToMethodIdMapping;

	/**
	 * Regions of methods that exist in the child revision, keyed by path; filled only for index 0
	 * loads.
	 */
	private final SetMap<String, OffsetBasedRegion> existingMethodsInFiles = new SetMap<>();
	/**
	 * Ids whose body changed in this commit, not just their position.
	 */
	private final Set<MethodId> realChanges = new HashSet<>();

	public MethodIdMapper(MethodIdIndex methodIdIndex, List<MethodIdIndex> parentMethodIdIndices, MethodInfoIndex methodInfoIndex) {
		this.methodIdIndex = methodIdIndex;
		this.parentMethodIdIndices = parentMethodIdIndices;
		this.methodInfoIndex = methodInfoIndex;

		// Each per-parent list gets one slot per parent; uniformPathToMethodIdMapping is instead
		// filled by preload.
		for (int i = 0; i < parentMethodIdIndices.size(); i++) {
			preloadedUniformPaths.add(new HashSet<>());
			mapChangedMethodIds.add(new HashMap<>());
			mapUnchangedMethodIds.add(new HashSet<>());
			deletedMethodIds.add(new HashSet<>());
		}
	}

	/**
	 * Load all relevant mappings so we don't have to query the persistence for each
	 * key.
	 */
	public void preload(int index, List<String> uniformPaths) throws StorageException {
		preloadedUniformPaths.get(index).addAll(uniformPaths);
		MethodIdMap methodIdMap = parentMethodIdIndices.get(index).getAllMappingsFor(uniformPaths);
		// preload must be called once per index in ascending order, since the list position
		// doubles as the parent index.
		Preconditions.checkState(uniformPathToMethodIdMapping.size() == index);
		uniformPathToMethodIdMapping.add(methodIdMap);
		if (index == 0) {
			// The merged map starts as a copy of the first parent's mappings so ids from that
			// parent are kept and later ids are added on top.
			mergedUniformPathToMethodIdMapping = new MethodIdMap(uniformPathToMethodIdMapping.get(0));
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPaths(uniformPaths);
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}
	}

	/** Translates an older {@link MethodId} into its most recent representative. */
	public Optional<MethodId> translateToNewMethodId(int index, MethodId parentMethodId) throws StorageException {
		// Cached outcomes are checked first so each parent id is resolved at most once per index.
		if (deletedMethodIds.get(index).contains(parentMethodId)) {
			return Optional.empty();
		}

		if (mapUnchangedMethodIds.get(index).contains(parentMethodId)) {
			return Optional.of(parentMethodId);
		}

		if (mapChangedMethodIds.get(index).containsKey(parentMethodId)) {
			return Optional.of(mapChangedMethodIds.get(index).get(parentMethodId));
		}

		// New method ID to test - might even already have an assigned MethodId in the
		// current
		// revision - but we have not yet encountered this MethodId in the child
		// revision
		ensureLoaded(index, parentMethodId.getUniformPath());

		MethodLocation location = uniformPathToMethodIdMapping.get(index).getMethodLocation(parentMethodId);
		// A parent id whose region no longer holds a method in the child is recorded as deleted so
		// later lookups short-circuit.
		if (location == null || !doesMethodLocationExist(location)) {
			deletedMethodIds.get(index).add(parentMethodId);
			return Optional.empty();
		}

		// May assign a new id if the merged map has no entry for this location.
		MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(location);
		if (newMethodId.equals(parentMethodId)) {
			mapUnchangedMethodIds.get(index).add(newMethodId);
		} else {
			mapChangedMethodIds.get(index).put(parentMethodId, newMethodId);
		}
		return Optional.of(newMethodId);
	}

	private boolean doesMethodLocationExist(MethodLocation location) throws StorageException {
		// Child method regions are only known for loaded paths, so the path is loaded for index 0
		// first.
		ensureLoaded(0, location.getUniformPath());
		Set<OffsetBasedRegion> regionsInFile = existingMethodsInFiles.getCollection(location.getUniformPath());
		return regionsInFile == null || regionsInFile.contains(location.getRegion());
	}

	private void ensureLoaded(int index, String uniformPath) throws StorageException {
		if (preloadedUniformPaths.get(index).contains(uniformPath)) {
			return;
		}
		preloadedUniformPaths.get(index).add(uniformPath);

		if (index == 0) {
			List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));
			for (AssociatedMethodInfo info : changedMethodInfos) {
				existingMethodsInFiles.add(info.getUniformPath(), info.getAssociatedRegion());
			}
		}

		MethodLocationOffsetMapping methodLocationOffsetMapping =
				parentMethodIdIndices.get(index).getAllMappingsFor(uniformPath);

		// Missing mappings for the first parent are expected for new files; for other parents they
		// are logged as errors.
		if (methodLocationOffsetMapping == null && index > 0) {
			LOGGER.error("No method IDs found for " + uniformPath + " during merge!");
		}

		// Copied into the merged map so edits there do not alter the first parent's mapping.
		if (index == 0 && methodLocationOffsetMapping != null) {
			mergedUniformPathToMethodIdMapping
					.insert(uniformPath, new MethodLocationOffsetMapping(methodLocationOffsetMapping));
		}

		// Stored even when null, which marks the path as looked up.
		uniformPathToMethodIdMapping.get(index).insert(uniformPath, methodLocationOffsetMapping);
	}

	/** Register a method that has been deleted in one of the old revisions */
	public void registerDeletedMethod(int index, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(index).getMethodId(parentMethodLocation);

		if (parentMethodId == null) {
			return;
		}
		// Only the first parent's ids live in the merged map, so only those are removed from it.
		if (index == 0) {
			mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
		}
		deletedMethodIds.get(index).add(parentMethodId);
	}

	/**
	 * Relate a {@link MethodId} from {@code parentMethodLocation} to a new {@link MethodId} in {@code methodLocation}.
	 */
	public void registerChange(int index, MethodLocation parentMethodLocation, MethodLocation methodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(index).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return;
		}
		if (methodLocation.getUniformPath().equals(parentMethodLocation.getUniformPath())) {
			// For the first parent the id is kept and its region moved, so the id stays stable
			// across the edit.
			if (index == 0) {
				mergedUniformPathToMethodIdMapping.changeRegion(parentMethodId, parentMethodLocation, methodLocation);
				mapUnchangedMethodIds.get(index).add(parentMethodId);
			} else {
				// For other parents the id is whatever the merged map holds for the child
				// location.
				MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
				if (!parentMethodId.equals(newMethodId)) {
					mapChangedMethodIds.get(index).put(parentMethodId, newMethodId);
				} else {
					mapUnchangedMethodIds.get(index).add(parentMethodId);
				}
			}
		} else {
			// A move to another file drops the old entry and gets an id in the target file's
			// mapping.
			if (index == 0) {
				mergedUniformPathToMethodIdMapping.removeMethodId(parentMethodId);
			}
			MethodId newMethodId = mergedUniformPathToMethodIdMapping.getOrInsertMethodLocation(methodLocation);
			mapChangedMethodIds.get(index).put(parentMethodId, newMethodId);
		}
	}

	/** Returns the identifiers of all methods that were deleted in one of the older revisions */
	public Set<MethodId> getDeletedMethodIds(int index) {
		return deletedMethodIds.get(index);
	}

	/** Returns the ids of methods that have been changed or deleted in one of the older revisions. */
	public List<MethodId> getUpdatedAndDeletedParentMethodIds(int index) {
		List<MethodId> methodIds = new ArrayList<>(deletedMethodIds.get(index));
		methodIds.addAll(mapChangedMethodIds.get(index).keySet());
		return methodIds;
	}

	/** Stores updated mappings for multiple uniformPaths to the persistence. */
	public void persist() throws StorageException {
		// Writes the merged map, which holds the first parent's ids plus all inserts and changes.
		methodIdIndex.storeUpdatedMappings(mergedUniformPathToMethodIdMapping);
	}

	/**
	 * Locations unknown to the merged map are ignored.
	 */
	public void registerRealChange(MethodLocation methodLocation) {
		MethodId methodId = mergedUniformPathToMethodIdMapping.getMethodId(methodLocation);
		if (methodId != null)
			realChanges.add(methodId);
	}

	/** Returns true if this method already has a mapping for this method location. */
	public boolean hasKnownMapping(int index, MethodLocation parentMethodLocation) {
		MethodId parentMethodId = uniformPathToMethodIdMapping.get(index).getMethodId(parentMethodLocation);
		if (parentMethodId == null) {
			return false;
		}
		// A location counts as known only if registerChange or translateToNewMethodId already
		// classified it.
		return mapUnchangedMethodIds.get(index).contains(parentMethodId)
				|| mapChangedMethodIds.get(index).containsKey(parentMethodId);
	}

	/** Returns all methods whose implementation changed in this child revision. */
	public Set<MethodId> getMethodIdsInChildRevisionWithChangedMethodBody() {
		return realChanges;
	}
}
