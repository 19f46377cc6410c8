/*
 * Groups a file's structure findings by the method whose region they overlap and builds one
 * METHOD_STRUCTURE_FINDINGS cluster for each such method. Non-structure findings are ignored.
 * Method regions come from the method info index for the exact path, and a finding that overlaps
 * no method ends up in no cluster.
 */
package com.melnevo.index.comments;

import com.google.common.collect.ArrayListMultimap;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Strategy that clusters structure findings that are within the same method. */
public class MethodStructureFindingsClusterStrategy implements IFindingClusterStrategy {

	private final MethodInfoIndex methodInfoIndex;

	/** Constructor. */
	public MethodStructureFindingsClusterStrategy(MethodInfoIndex methodInfoIndex) {
		this.methodInfoIndex = methodInfoIndex;
	}

	/** {@inheritDoc} */
	@Override
	public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings)
			throws StorageException {
		List<TrackedFinding> structureFindings = findings.stream().filter(FindingUtils::isStructureFinding)
				.collect(Collectors.toList());

		// Returning here skips the method index lookup when there is nothing to cluster.
		if (structureFindings.size() == 0) {
			return Collections.emptyList();
		}

		List<AssociatedMethodInfo> associatedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath.toString()));
		ArrayListMultimap<AssociatedMethodInfo, TrackedFinding> multimap = ArrayListMultimap.create();
		for (TrackedFinding finding : structureFindings) {
			OffsetBasedRegion findingRegion = FindingUtils.getFindingRegion(finding);
			// Only the first overlapping method in list order gets the finding, so a finding that
			// spans two methods joins one cluster, not both.
			for (AssociatedMethodInfo methodInfo : associatedMethodInfos) {
				if (methodInfo.getAssociatedRegion().overlaps(findingRegion)) {
					multimap.put(methodInfo, finding);
					break;
				}
			}
		}

		List<FindingCluster> clusters = new ArrayList<>();
		// Every value collection in the multimap holds at least one finding, which meets the
		// FindingCluster rule that a cluster is not empty. For example, findings A and B inside
		// method m, plus C outside all methods, give the single cluster {A, B}.
		for (Collection<TrackedFinding> findingsInMethod : multimap.asMap().values()) {
			clusters.add(new FindingCluster(EFindingClusterType.METHOD_STRUCTURE_FINDINGS, findingsInMethod));
		}
		return clusters;
	}
}
