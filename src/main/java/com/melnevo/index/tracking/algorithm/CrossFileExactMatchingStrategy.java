package com.melnevo.index.tracking.algorithm;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps findings with the same normalized message and content in any files (e.g. code moved to another file), if the
 * pair is unique.
 */
public class CrossFileExactMatchingStrategy extends ClusteringMatchingStrategyBase {

	@Override
	protected void performMatching(List<TrackedFindingWithContext> oldFindings,
			List<TrackedFindingWithContext> newFindings,
			PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult) {
		// Only a one-to-one cluster is matched. If two old or two new findings share the
		// representation, none of them is paired, since the pairing would be ambiguous.
		if (oldFindings.size() == 1 && newFindings.size() == 1) {
			trackingResult.add(oldFindings.get(0), newFindings.get(0));
		}
	}

	/** Clusters findings with content by their normalized message and content units. */
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			List<TrackedUnit> content = finding.getContent();
			// Without content units the key would be the message alone, so such findings are left
			// out.
			if (content.isEmpty()) {
				continue;
			}
			StringBuilder representation = new StringBuilder(finding.getNormalizedMessage());
			TrackedUnitUtils.appendUnits(content, representation, false);
			clustered.add(representation.toString(), finding);
		}
		return clustered;
	}
}
