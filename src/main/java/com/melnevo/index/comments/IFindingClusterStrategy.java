package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Groups the findings of a file into the {@link FindingCluster}s that are reported in one review comment each. */
@FunctionalInterface
public interface IFindingClusterStrategy {

	/** Returns the clusters of the findings of the file. */
	List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings)
			throws StorageException;

	/**
	 * Creates the strategy. Without aggregation each finding is a cluster of its own. With aggregation the structure
	 * findings of a method form one cluster, and the other findings form one cluster per finding type.
	 */
	static IFindingClusterStrategy create(boolean aggregateComments, ReviewCommentTriggerParameters parameters) {
		if (!aggregateComments) {
			// Every finding gets its own SINGLE_FINDING cluster, and no index lookup is needed.
			return (uniformPath, findings) -> CollectionUtils.map(findings,
					finding -> new FindingCluster(EFindingClusterType.SINGLE_FINDING, finding));
		}
		IFindingClusterStrategy methodStructureStrategy = new MethodStructureFindingsClusterStrategy(
				parameters.methodInfoIndex);
		return (uniformPath, findings) -> {
			// Copied so further clusters can be appended. The method structure clusters come first
			// in the result.
			List<FindingCluster> clusters = new ArrayList<>(
					methodStructureStrategy.getFindingClusters(uniformPath, findings));
			// Findings already in a method structure cluster are left out of the type clusters, so
			// no finding is reported twice. This relies on the equality of TrackedFinding.
			Set<TrackedFinding> clusteredFindings = new HashSet<>();
			clusters.forEach(cluster -> clusteredFindings.addAll(cluster.getFindings()));
			// Insertion order keeps the types in the order they first appear in the findings.
			Map<String, List<TrackedFinding>> findingsByType = new LinkedHashMap<>();
			for (TrackedFinding finding : findings) {
				if (!clusteredFindings.contains(finding)) {
					findingsByType.computeIfAbsent(finding.getTypeId(), type -> new ArrayList<>()).add(finding);
				}
			}
			for (List<TrackedFinding> findingsOfType : findingsByType.values()) {
				EFindingClusterType type = EFindingClusterType.IDENTICAL_FINDING_TYPE;
				// A type with one finding is reported as a single finding rather than as a list of
				// one.
				if (findingsOfType.size() == 1) {
					type = EFindingClusterType.SINGLE_FINDING;
				}
				clusters.add(new FindingCluster(type, findingsOfType));
			}
			return clusters;
		};
	}
}
