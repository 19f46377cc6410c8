package com.melnevo.index.tracking.algorithm;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps findings whose position in the old element, carried over to the new element by the units the two versions
 * share, is the position of a new finding with the same normalized message. Positions are carried over by anchors:
 * unit texts that occur exactly once in both versions.
 */
public class DiffBasedMatchingStrategy extends ClusteringMatchingStrategyBase {

	/** The anchors (old unit index to new unit index) by pair of old and new element. */
	private final Map<TrackedElement, Map<TrackedElement, TreeMap<Integer, Integer>>> anchorsByElements = new IdentityHashMap<>();

	/**
	 * Each new finding is paired with the first old finding in the peer element whose mapped start
	 * unit equals its own start unit; end units are not compared.
	 */
	@Override
	protected void performMatching(List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {
		for (TrackedFindingWithContext newFinding : newFindings) {
			Optional<Pair<Integer, Integer>> newRange = range(newFinding);
			if (newRange.isEmpty()) {
				continue;
			}
			for (TrackedFindingWithContext oldFinding : oldFindings) {
				// The old finding must lie in the very element that is the new finding's peer for
				// the old finding's branch.
				TrackedElement peer = newFinding.getPeerElementForBranch(oldFinding.getBranchIndex());
				Optional<Pair<Integer, Integer>> oldRange = range(oldFinding);
				if (peer == null || peer != oldFinding.getElement() || oldRange.isEmpty()) {
					continue;
				}
				Integer mappedStart = mapIndex(peer, newFinding.getElement(), oldRange.get().getFirst());
				if (mappedStart != null && mappedStart.equals(newRange.get().getFirst())) {
					trackingResult.add(oldFinding, newFinding);
					// Removing the matched old finding keeps it from pairing twice; the break
					// right after stops iterating the changed list.
					oldFindings.remove(oldFinding);
					break;
				}
			}
		}
	}

	/** Clusters findings by their normalized message. */
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			clustered.add(finding.getNormalizedMessage(), finding);
		}
		return clustered;
	}

	/** Returns the unit range of the finding in its element. */
	private static Optional<Pair<Integer, Integer>> range(TrackedFindingWithContext finding) {
		return EFindingIdentificationCriterion.getStartAndEndIndex(finding.getFinding(), finding.getElement());
	}

	/** Returns the index in the new element the index of the old element corresponds to, or {@code null}. */
	private Integer mapIndex(TrackedElement oldElement, TrackedElement newElement, int oldIndex) {
		// Anchors are computed once per pair of element objects and cached by identity.
		TreeMap<Integer, Integer> anchors = anchorsByElements.computeIfAbsent(oldElement, key -> new IdentityHashMap<>())
				.computeIfAbsent(newElement, key -> computeAnchors(oldElement.getUnits(), newElement.getUnits()));
		Map.Entry<Integer, Integer> anchor = anchors.floorEntry(oldIndex);
		// Indexes before the first anchor cannot be mapped.
		if (anchor == null) {
			return null;
		}
		// Example: old units a b b c and new units z a b b c give anchors {0→1, 3→4}; old index 2
		// uses anchor 0→1 and maps to 3.
		int mapped = anchor.getValue() + (oldIndex - anchor.getKey());
		if (mapped >= newElement.getUnits().size()) {
			return null;
		}
		return mapped;
	}

	/** Returns the indexes of unit texts occurring exactly once in both lists (old index to new index). */
	private static TreeMap<Integer, Integer> computeAnchors(List<TrackedUnit> oldUnits, List<TrackedUnit> newUnits) {
		Map<String, Integer> oldUnique = uniqueIndexes(oldUnits);
		Map<String, Integer> newUnique = uniqueIndexes(newUnits);
		TreeMap<Integer, Integer> anchors = new TreeMap<>();
		for (Map.Entry<String, Integer> entry : oldUnique.entrySet()) {
			Integer newIndex = newUnique.get(entry.getKey());
			if (newIndex != null) {
				anchors.put(entry.getValue(), newIndex);
			}
		}
		return anchors;
	}

	/** Returns the index of each unit text occurring exactly once. */
	private static Map<String, Integer> uniqueIndexes(List<TrackedUnit> units) {
		Map<String, Integer> indexes = new HashMap<>();
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < units.size(); i++) {
			indexes.put(units.get(i).getText(), i);
			counts.merge(units.get(i).getText(), 1, Integer::sum);
		}
		// A text occurring more than once is no anchor, as its position is ambiguous.
		indexes.keySet().removeIf(text -> counts.get(text) > 1);
		return indexes;
	}
}
