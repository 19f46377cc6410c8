package com.melnevo.index.tracking.algorithm;

import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Maps findings uploaded by external analyses (whose content may not fit the code exactly) with the same normalized
 * message in the same file by their location.
 */
public class ExternalFindingsMatchingStrategy extends LocationBasedClusteringMatchingStrategyBase {

	/** The prefix of the findings index partitions of external findings. */
	private static final String EXTERNAL_PARTITION_PREFIX = "external:";

	/** Clusters external findings by their normalized message and uniform path. */
	@Override
	protected ListMap<String, TrackedFindingWithContext> clusterByRepresentation(
			Set<TrackedFindingWithContext> findings) {
		ListMap<String, TrackedFindingWithContext> clustered = new ListMap<>();
		for (TrackedFindingWithContext finding : findings) {
			String partition = finding.getFinding().getFindingIndexPartition();
			// Findings of other partitions, or with no partition, are left out and so never
			// matched here. The path in the key keeps matches within one file.
			if (partition != null && partition.startsWith(EXTERNAL_PARTITION_PREFIX)) {
				clustered.add(finding.getNormalizedMessage() + "|" + finding.getUniformPath(), finding);
			}
		}
		return clustered;
	}
}
