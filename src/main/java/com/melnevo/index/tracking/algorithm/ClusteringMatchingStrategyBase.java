package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class of strategies that cluster the old and the new findings by a representation and match findings only
 * within clusters of the same representation.
 */
public abstract class ClusteringMatchingStrategyBase extends TrackedFindingContextMatchingStrategyBase {

	/**
	 * Findings are matched only within representations that occur on both sides. A finding whose
	 * representation is missing on the other side stays unmatched by this strategy.
	 */
	@Override
	protected PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindings,
			UnmodifiableSet<TrackedFindingWithContext> newFindings) {
		ListMap<String, TrackedFindingWithContext> oldClusters = clusterByRepresentation(oldFindings);
		ListMap<String, TrackedFindingWithContext> newClusters = clusterByRepresentation(newFindings);
		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		for (String representation : oldClusters.getKeys()) {
			List<TrackedFindingWithContext> newCluster = newClusters.getCollection(representation);
			if (newCluster != null && !newCluster.isEmpty()) {
				// Copies are passed so that a subclass removing matched findings does not change
				// the clusters.
				performMatching(new ArrayList<>(oldClusters.getCollection(representation)), new ArrayList<>(newCluster),
						trackingResult);
			}
		}
		return trackingResult;
	}

	/** Matches the old and the new findings of one cluster (the lists may be changed) and adds the pairs found. */
	protected abstract void performMatching(List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult);

	/** Clusters the findings by their representation (findings without representation are left out). */
	protected abstract ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings);
}
