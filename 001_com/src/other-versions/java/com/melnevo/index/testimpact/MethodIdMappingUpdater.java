/*
 * Feeds a MethodIdMapper with one commit's method changes so that method IDs from parent revisions
 * can be translated to the child revision. Every parent is preloaded with all paths touched by the
 * delta. Each added or changed child method is then linked to its predecessor in each parent.
 * Parent methods in those paths that no change claimed are finally registered as deleted.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Links changed and deleted Methods between commits to methodIds that do not change between code changes.
 */
public class MethodIdMappingUpdater {

	/** Initializes for indexing the given changed files (including added/deleted ones). */
	public static void initMethodIdMapper(MethodIdMapper methodIdMapper, CommitDescriptor commit,
										  KeyDelta childMethodInfoIndexDelta, MethodInfoIndex childMethodInfoIndex,
										  List<MethodInfoIndex> parentMethodInfoIndices
	) throws StorageException {
		int numParents = parentMethodInfoIndices.size();

		List<String> affectedUniformPathsFromMethodInfoDelta = MethodInfoIndex.getUniformPathsFromDelta(
				childMethodInfoIndexDelta.getAllKeysAsStrings());
		// Parents must be preloaded in ascending order, because preload checks that its index
		// equals the number of parent mappings already loaded. With two parents this means
		// preload(0, ...) and then preload(1, ...).
		for (int i = 0; i < numParents; i++) {
			methodIdMapper.preload(i, affectedUniformPathsFromMethodInfoDelta);
		}

		List<String> changedUniformPaths = MethodInfoIndex.getUniformPathsFromDelta(
				childMethodInfoIndexDelta.getAddedOrChangedKeysAsStrings());
		List<AssociatedMethodInfo> changedMethodInfos = childMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
				changedUniformPaths);

		for (AssociatedMethodInfo info : changedMethodInfos) {
			MethodLocation childMethodLocationKey = registerMethodsWithPredecessors(methodIdMapper, numParents, info);
			// A method counts as a real change only if its last-changed timestamp is exactly this
			// commit's timestamp.
			if (info.getLastChangedTimestamp() == commit.getTimestamp())
				methodIdMapper.registerRealChange(childMethodLocationKey);
		}

		registerDeletionsForNoLongerExistingMethodLocations(affectedUniformPathsFromMethodInfoDelta, methodIdMapper,
				parentMethodInfoIndices);
	}

	private static MethodLocation registerMethodsWithPredecessors(MethodIdMapper methodIdMapper, int numParents,
																  AssociatedMethodInfo info
	) {
		List<String> parentMethodLocationKeys = info.extractPredecessorKeys();
		// Predecessor keys line up with parents by position. A null key means the method has no
		// predecessor in that parent, so nothing is registered for it.
		Preconditions.checkState(numParents == parentMethodLocationKeys.size(),
				"Method must have a predecessor entry for every parent commit!"
		);

		MethodLocation childMethodLocationKey = info.getLocation();
		for (int i = 0; i < numParents; i++) {
			String parentMethodKey = parentMethodLocationKeys.get(i);
			if (parentMethodKey != null) {
				methodIdMapper.registerChange(i, MethodLocation.fromIndexKey(parentMethodKey), childMethodLocationKey);
			}
		}

		return childMethodLocationKey;
	}

	private static void registerDeletionsForNoLongerExistingMethodLocations(
			List<String> allUniformPathsFromMethodInfoDelta, MethodIdMapper methodIdMapper,
			List<MethodInfoIndex> parentMethodInfoIndices) throws StorageException {

		for (int i = 0; i < parentMethodInfoIndices.size(); i++) {
			List<AssociatedMethodInfo> parentMethodInfos = parentMethodInfoIndices
					.get(i)
					.getAssociatedMethodInfosForExactPaths(allUniformPathsFromMethodInfoDelta);
			for (AssociatedMethodInfo info : parentMethodInfos) {
				MethodLocation methodLocationKey = info.getLocation();
				// This runs after all changes, because hasKnownMapping only sees parent methods
				// that registerChange already put into the changed or unchanged sets.
				if (!methodIdMapper.hasKnownMapping(i, methodLocationKey)) {
					methodIdMapper.registerDeletedMethod(i, methodLocationKey);
				}
			}
		}
	}
}
