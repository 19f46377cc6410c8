package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * The last strategy: maps remaining findings with the same normalized message by their location (near lines, same
 * file preferred).
 */
public class ApproximateMatchingStrategy extends LocationBasedClusteringMatchingStrategyBase {

	/** Clusters findings by their normalized message. */
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		// The key holds no path, so findings in different files can share a cluster and are then
		// matched by location.
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			clustered.add(finding.getNormalizedMessage(), finding);
		}
		return clustered;
	}
}
