package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helpers that pair removed and added shallow entities of a diff delta so that a moved or edited
 * method is treated as modified rather than removed and added.
 */
public class MethodRefactoringDetectionUtils {

	private static final int NO_MATCH = -1;

	/**
	 * Splits the delta into modified entities and entities that were only added or removed. For each removed shallow
	 * entity, searches for its counterpart among the following added entities of the delta. Does this by
	 * <ol>
	 * <li>searching for entities with same type, subtype and name and then</li>
	 * <li>comparing their position with the relative position of the removed shallow entity.</li>
	 * </ol>
	 * The relative position is computed based on the number of lines added without a corresponding deletion.
	 */
	public static void filterAddedAndModifiedLinesFromDelta(Diff.Delta<ShallowEntity> delta,
															PairList<ShallowEntity, Boolean> addedOrRemoved,
															PairList<ShallowEntity, ShallowEntity> modified) {
		Set<ShallowEntity> matchedEntities = new HashSet<>();

		int linesAddedWithoutCorrespondingDeletion = 0;

		for (int i = 0; i < delta.getSize(); i++) {
			// A negative delta position marks a removed (left side) entry, a non-negative one an
			// added entry.
			boolean currentDeltaItemIsOnLeftSide = delta.getPosition(i) < 0;
			int matchPos;
			// Only removed entries look for a counterpart; the matched added entry is put in
			// matchedEntities so that it is skipped when the loop reaches it.
			if (currentDeltaItemIsOnLeftSide && (matchPos = matchRemovedShallowEntityWithCounterpart(delta, i, matchedEntities, linesAddedWithoutCorrespondingDeletion)) != NO_MATCH) {
				modified.add(delta.getT(i), delta.getT(matchPos));
				matchedEntities.add(delta.getT(matchPos));
			} else if (!matchedEntities.contains(delta.getT(i))) {
				if (currentDeltaItemIsOnLeftSide) {
					linesAddedWithoutCorrespondingDeletion++;
				} else {
					linesAddedWithoutCorrespondingDeletion--;
				}
				addedOrRemoved.add(delta.getT(i), currentDeltaItemIsOnLeftSide);
				matchedEntities.add(delta.getT(i));
			}
		}
	}

	/**
	 * @return Index of the corresponding added delta entry. NO_MATCH (-1) if no matching entry could be found.
	 */
	private static int matchRemovedShallowEntityWithCounterpart(
			Diff.Delta<ShallowEntity> delta,
			int currentIndex,
			Set<ShallowEntity> matched,
			int linesAddedWithoutCorrespondingDeletion) {
		// skip the directly following deletions
		int matchIndex = currentIndex + 1;
		// The added block that may hold the counterpart starts after the run of removals that
		// follow the current entry.
		while (matchIndex < delta.getSize() && areCounterpartsDeletions(delta, matchIndex)) {
			matchIndex++;
		}

		// search the following additions, compare position and type
		while (matchIndex < delta.getSize() && !areCounterpartsDeletions(delta, matchIndex)) {
			// A match needs both the shifted position and the same type, subtype and name; for
			// example a removal at -5 matches an addition at 3 when the offset is 2.
			if (areEntitiesOnCorrespondingPositions(delta, currentIndex, linesAddedWithoutCorrespondingDeletion, matchIndex) &&
					shallowEntitiesEqual(delta.getT(currentIndex), delta.getT(matchIndex))) {
				return matchIndex;
			}
			// Additions that were already matched do not shift the offset.
			if (!matched.contains(delta.getT(matchIndex))) {
				linesAddedWithoutCorrespondingDeletion--;
			}
			matchIndex++;
		}

		return NO_MATCH;
	}

	private static boolean areEntitiesOnCorrespondingPositions(Diff.Delta<ShallowEntity> delta, int currentIndex,
															   int linesAddedWithoutCorrespondingDeletion, int matchIndex) {
		// Removal positions are negated, so the absolute left position is compared with the right
		// position corrected by the unmatched line count.
		return -delta.getPosition(currentIndex) == delta.getPosition(matchIndex) + linesAddedWithoutCorrespondingDeletion;
	}

	private static boolean areCounterpartsDeletions(Diff.Delta<ShallowEntity> delta, int matchIndex) {
		return (delta.getPosition(matchIndex) < 0);
	}

	private static boolean shallowEntitiesEqual(ShallowEntity firstEntity, ShallowEntity secondEntity) {
		return Objects.equals(firstEntity.getType(), secondEntity.getType()) &&
				Objects.equals(firstEntity.getSubtype(), secondEntity.getSubtype()) &&
				Objects.equals(firstEntity.getName(), secondEntity.getName());
	}
}
