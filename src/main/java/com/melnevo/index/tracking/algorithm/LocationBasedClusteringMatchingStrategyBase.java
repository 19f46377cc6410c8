/*
 * Matches old and new findings inside a cluster by maximum-weight pairing, with a weight that
 * favours pairs in the same file and with close start lines. The pairing comes from
 * calculateTimeBoundedMatching using the weight provider below, then passes through
 * removeDuplicateIdsFromMatching before the pairs are added to the tracking result.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.List;

import org.solmerio.lib.commons.algo.MaxWeightMatching;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common base class for strategies which cluster existing and new findings and map location-based between the findings
 */
public abstract class LocationBasedClusteringMatchingStrategyBase extends ClusteringMatchingStrategyBase {

    private final MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> weightProvider = new ExactMatchingWeightProvider();

    /**
     * Creates for all existing findings their associated new findings
     */
    @Override
    protected void performMatching(List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings, PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> result = calculateTimeBoundedMatching(oldFindings, newFindings, weightProvider);
        result = removeDuplicateIdsFromMatching(result);
        for (int i = 0; i < result.size(); i++) {
            trackingResult.add(result.getFirst(i), result.getSecond(i));
        }
    }

    private class ExactMatchingWeightProvider implements MaxWeightMatching.IWeightProvider<TrackedFindingWithContext, TrackedFindingWithContext> {

        private static final double SAME_FILE_WEIGHT_BONUS = 1.0;

        @Override
        public double getConnectionWeight(TrackedFindingWithContext oldFinding, TrackedFindingWithContext newFinding) {
            double weight = 1.0 / (Math.abs(oldFinding.getStartLine() - newFinding.getStartLine()) + 1);

            // Adds 1.0 when the new finding's peer on the old finding's branch is the old
            // finding's file, giving 1.25 for the pair above; any same-file pair therefore
            // outweighs every cross-file pair, which is at most 1.0.
            TrackedElement peerElementForBranch = newFinding.getPeerElementForBranch(oldFinding.getBranchIndex());
            if (newFinding.getElement() != null && peerElementForBranch != null) {
                String oldUniformPath = peerElementForBranch.getUniformPath();
                if (oldUniformPath.equals(oldFinding.getUniformPath())) {
                    weight += SAME_FILE_WEIGHT_BONUS;
                }
            }
            return weight;
        }
    }

}
