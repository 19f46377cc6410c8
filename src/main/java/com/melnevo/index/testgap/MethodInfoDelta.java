package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Details the changes in the MethodInfo enricher compared to the previous commit. This includes deleted and added
 * methods and the detailed information about the changed methods: their location, their predecessors (1-n) and
 * whether the change was a real one or just a copy. */
public class MethodInfoDelta {

	private final KeyDelta delta;
	private final MethodInfoIndex newMethodInfoIndex;
	private final MethodInfoIndex oldMethodInfoIndex;

	private final List<MethodLocation> deletedLocations;
	private final List<AssociatedMethodInfo> addedMethods;
	private final List<ChangedMethod> changedLocations;

	public MethodInfoDelta(KeyDelta methodInfoDelta, MethodInfoIndex newMethodInfoIndex,
			MethodInfoIndex oldMethodInfoIndex) throws StorageException {
		this.deletedLocations = new ArrayList<>();
		this.addedMethods = new ArrayList<>();
		this.changedLocations = new ArrayList<>();
		delta = methodInfoDelta;
		this.newMethodInfoIndex = newMethodInfoIndex;
		this.oldMethodInfoIndex = oldMethodInfoIndex;
		calculateLocationChanges();
	}

	/**
	 * Reads cross-annotation info because predecessors and equivalence data are needed for
	 * ChangedMethod; the old-index reads below only need locations.
	 */
	private void calculateLocationChanges() throws StorageException {
		List<AssociatedMethodInfo> infosFromChangedFiles =
				newMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(delta.getAddedOrChangedKeysAsStrings()));
		// Added methods get no predecessor conversion; all other methods in changed files count as
		// changed, even when isRealChange is false.
		for (AssociatedMethodInfo changedInfo : infosFromChangedFiles) {

			if (changedInfo.isAddedMethod()) {
				this.addedMethods.add(changedInfo);
			} else {
				List<MethodLocation> predecessors = convertPredecessorKeysToLocations(changedInfo);

				this.changedLocations.add(new ChangedMethod(changedInfo.getLocation(), predecessors,
						changedInfo.hadARealChangeSinceItsPredecessor(),
						changedInfo.isMergeConflictResolution()));
			}
		}
		calculateDeletedLocations(infosFromChangedFiles);
	}

	/** Converts the predecessor keys of the given method to the locations they point to.
	 * Dummy predecessors have no key entry in the index, so they are represented by a null instead of a
	 * MethodLocation. */
	private static List<MethodLocation> convertPredecessorKeysToLocations(AssociatedMethodInfo changedInfo) {
		List<MethodLocation> predecessors = new ArrayList<>();
		changedInfo.getPredecessorCommitsWithKeys().forEach((commit, predecessorKey) -> {
			if (MethodInfo.isDummyCommit(commit)) {
				// The null placeholder keeps positions aligned with the predecessor commits list
				// and is still counted by isFromMergeCommit.
				predecessors.add(null);
			} else {
				predecessors.add(MethodLocation.fromIndexKey(predecessorKey));
			}
		});
		return predecessors;
	}

	private void calculateDeletedLocations(List<AssociatedMethodInfo> infosFromChangedFiles)
			throws StorageException {
		// Paths of deleted files are looked up in the old index, because they no longer exist in
		// the new one.
		List<AssociatedMethodInfo> deletedInfos =
				oldMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(delta.getDeletedKeysAsStrings()));
		deletedLocations.addAll(CollectionUtils.map(deletedInfos, AssociatedMethodInfo::getLocation));

		// methods of changed files which were present in the old index but are no longer present in the new index
		// have been deleted as well

		List<AssociatedMethodInfo> changedInfosInOldIndex =
				oldMethodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(delta.getAddedOrChangedKeysAsStrings()));

		// The null filter guards against null entries coming back from the old index.
		Set<MethodLocation> changedLocationsInOldIndex = changedInfosInOldIndex.stream().filter(Objects::nonNull)
				.map(AssociatedMethodInfo::getLocation).collect(Collectors.toSet());
		Set<MethodLocation> changedLocationsInNewIndex =
				infosFromChangedFiles.stream().map(AssociatedMethodInfo::getLocation)
						.collect(Collectors.toSet());

		// Locations in changed files that are gone from the new index, for example because a
		// method was removed or moved to another offset, are reported as deleted.
		deletedLocations.addAll(CollectionUtils.subtract(changedLocationsInOldIndex,
				changedLocationsInNewIndex));
	}

	public List<MethodLocation> getDeletedLocations() {
		return deletedLocations;
	}

	public List<AssociatedMethodInfo> getAddedMethods() {
		return addedMethods;
	}

	public List<MethodLocation> getAddedLocations() {
		return addedMethods.stream().map(AssociatedMethodInfo::getLocation).collect(Collectors.toList());
	}

	public List<ChangedMethod> getChangedLocations() {
		return changedLocations;
	}

	/**
	 * Returns the changed methods and the added ones; an added method counts as a real change whose predecessor is a
	 * dummy (it did not exist on the first parent).
	 */
	public List<ChangedMethod> getAddedOrChangedMethods() {
		List<ChangedMethod> result = new ArrayList<>(changedLocations);
		for (AssociatedMethodInfo addedMethod : addedMethods) {
			result.add(new ChangedMethod(addedMethod.getLocation(), convertPredecessorKeysToLocations(addedMethod),
					true));
		}
		return result;
	}

	public static class ChangedMethod {

		private final MethodLocation newMethod;
		private final List<MethodLocation> predecessors;
		private final boolean isRealChange;
		private final boolean isMergeConflictResolution;

		public ChangedMethod(MethodLocation newMethod, List<MethodLocation> predecessors,
							 boolean isRealChange, boolean isMergeConflictResolution) {
			this.newMethod = newMethod;
			this.predecessors = predecessors;
			this.isRealChange = isRealChange;
			this.isMergeConflictResolution = isMergeConflictResolution;
		}

		public ChangedMethod(MethodLocation newMethod, List<MethodLocation> predecessors,
							 boolean isRealChange) {
			this(newMethod, predecessors, isRealChange, false);
		}

		public MethodLocation getNewMethod() {
			return newMethod;
		}

		public List<MethodLocation> getPredecessors() {
			return predecessors;
		}

		/**
		 * Null dummy placeholders count here, so this can differ from a count of only real
		 * predecessors.
		 */
		public boolean isFromMergeCommit() {
			return predecessors.size() > 1;
		}

		public boolean isRealChange() {
			return isRealChange;
		}

		/** Returns whether the method did not exist on the first parent (its first predecessor is a dummy). */
		public boolean isFirstParentAddition() {
			return predecessors.isEmpty() || predecessors.get(0) == null;
		}

		public boolean isMergeConflictResolution() {
			return isMergeConflictResolution;
		}

		@Override
		public String toString() {
			// isMergeConflictResolution is missing from this output, although equals and hashCode
			// use it.
			return "ChangedMethod [newMethod=" + newMethod + ", predecessors=" + predecessors +
					", isRealChange=" + isRealChange + "]";
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof ChangedMethod)) {
				return false;
			}
			ChangedMethod castOther = (ChangedMethod) other;
			return Objects.equals(newMethod, castOther.newMethod) && Objects.equals(
					predecessors, castOther.predecessors) && Objects.equals(isRealChange,
					castOther.isRealChange) && Objects.equals(isMergeConflictResolution,
					castOther.isMergeConflictResolution);
		}

		@Override
		public final int hashCode() {
			return Objects.hash(newMethod, predecessors, isRealChange, isMergeConflictResolution);
		}
	}
}
