/*
 * Turns the child revision's method info delta into calls on a MethodIdMapper. It preloads each
 * parent's method ID mappings for all affected files, then links every added or changed method to
 * its predecessor location in each parent and marks it as a real change when its last-changed
 * timestamp equals the commit's. Last, it marks as deleted every parent method of the affected
 * files that still has no mapping. The deletion pass must run last, because hasKnownMapping only
 * sees what registerChange recorded before it.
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

public class MethodIdMappingUpdater {

	/**
	 * Fills the given {@link MethodIdMapper} with the changes, real changes and deletions derived from the method
	 * info delta of the child revision.
	 */
	public static void initMethodIdMapper(MethodIdMapper methodIdMapper, CommitDescriptor commit,
			KeyDelta childMethodInfoIndexDelta, MethodInfoIndex childMethodInfoIndex,
			List<MethodInfoIndex> parentMethodInfoIndices) throws StorageException {

		int numParents = parentMethodInfoIndices.size();
		List<String> affectedUniformPathsFromMethodInfoDelta = MethodInfoIndex
				.getUniformPathsFromDelta(childMethodInfoIndexDelta.getAllKeysAsStrings());

		// Parents are preloaded in ascending order because preload checks that exactly parentIndex
		// mappings were added before, and parent 0 creates the merged mapping that later calls
		// use.
		for (int i = 0; i < numParents; i++) {
			methodIdMapper.preload(i, affectedUniformPathsFromMethodInfoDelta);
		}
		// Only added or changed keys are used here; removed keys were already covered by the
		// preload, which used all keys of the delta.
		List<String> changedUniformPaths = MethodInfoIndex
				.getUniformPathsFromDelta(childMethodInfoIndexDelta.getAddedOrChangedKeysAsStrings());
		List<AssociatedMethodInfo> changedMethodInfos = childMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(changedUniformPaths);

		for (AssociatedMethodInfo info : changedMethodInfos) {
			MethodLocation childMethodLocationKey = registerMethodsWithPredecessors(methodIdMapper, numParents, info);

			// The child location is looked up in the merged mapping, so it is checked only after
			// registerMethodsWithPredecessors has moved or inserted it there.
			if (info.getLastChangedTimestamp() == commit.getTimestamp()) {
				methodIdMapper.registerRealChange(childMethodLocationKey);
			}
		}

		registerDeletionsForNoLongerExistingMethodLocations(affectedUniformPathsFromMethodInfoDelta, methodIdMapper,
				parentMethodInfoIndices);
	}

	/**
	 * Registers the actual changes by connecting the methods with their predecessor entries.
	 */
	private static MethodLocation registerMethodsWithPredecessors(MethodIdMapper methodIdMapper, int numParents,
			AssociatedMethodInfo info) {
		List<String> parentMethodLocationKeys = info.extractPredecessorKeys();
		// A null entry means the method has no predecessor in that parent, but the list must still
		// have one slot per parent.
		Preconditions.checkState(numParents == parentMethodLocationKeys.size(),
				"Method must have a predecessor entry for every parent commit!");
		MethodLocation childMethodLocationKey = info.getLocation();
		for (int i = 0; i < numParents; i++) {
			String parentMethodKey = parentMethodLocationKeys.get(i);
			if (parentMethodKey != null) {
				methodIdMapper.registerChange(i, MethodLocation.fromIndexKey(parentMethodKey),
						childMethodLocationKey);
			}
		}
		return childMethodLocationKey;
	}

	/**
	 * Registers all parent method locations of the affected files as deleted that have no known mapping to the child
	 * revision.
	 */
	private static void registerDeletionsForNoLongerExistingMethodLocations(
			List<String> allUniformPathsFromMethodInfoDelta, MethodIdMapper methodIdMapper,
			List<MethodInfoIndex> parentMethodInfoIndices) throws StorageException {
		for (int i = 0; i < parentMethodInfoIndices.size(); i++) {
			List<AssociatedMethodInfo> parentMethodInfos = parentMethodInfoIndices.get(i)
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(allUniformPathsFromMethodInfoDelta);
			for (AssociatedMethodInfo info : parentMethodInfos) {
				MethodLocation methodLocationKey = info.getLocation();
				if (!methodIdMapper.hasKnownMapping(i, methodLocationKey)) {
					methodIdMapper.registerDeletedMethod(i, methodLocationKey);
				}
			}
		}
	}
}
