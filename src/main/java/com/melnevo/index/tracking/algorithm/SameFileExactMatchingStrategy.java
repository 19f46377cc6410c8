package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps {@link TrackedFindingWithContext}s which have the same normalized message and content and refer to the same
 * (uniform) path
 */
public class SameFileExactMatchingStrategy extends ClusteringMatchingStrategyBase {

    /**
     * If oldFindings contains more than one finding, all further findings equal to the first one are removed.
     * If both lists contain exactly one finding after the removal, pair the remaining findings.
     */
    @Override
    protected void performMatching(List<TrackedFindingWithContext> oldFindings, List<TrackedFindingWithContext> newFindings, PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {
        // Duplicate old findings equal to the first one are dropped. If every old finding equals
        // the first, only the first one remains.
        if (oldFindings.size() > 1) {
            TrackedFinding oldId = oldFindings.get(0).getFinding();

            oldFindings.subList(1, oldFindings.size()).removeIf(oldFinding -> oldFinding.getFinding().equals(oldId));
        }

        // Only a unique pair on both sides counts; ambiguous clusters are left for the later
        // strategies.
        if (oldFindings.size() == 1 && newFindings.size() == 1) {
            trackingResult.add(oldFindings.get(0), newFindings.get(0));
        }
    }

    /**
     * Clusters findings by their normalized message, uniform path and content units.
     */
    @Override
    protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(Set<TrackedFindingWithContext> findings) {
        ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
        for (TrackedFindingWithContext finding : findings) {
            StringBuilder representation = new StringBuilder(finding.getNormalizedMessage());
            // Message, path and units are joined without separators, so the key depends on all
            // three together.
            representation.append(finding.getUniformPath());
            TrackedUnitUtils.appendUnits(finding.getContent(), representation, false);
            clustered.add(representation.toString(), finding);
        }
        return clustered;
    }
}
