/*
 * Clusters a file's structure findings by the method region they overlap. It filters the structure
 * findings and loads method infos for the exact file path from the method info index. Each finding
 * is assigned to the first method, in list order, whose associated region overlaps it, so a
 * finding spanning two methods joins only one. Findings that overlap no method are left out, and
 * each method with at least one finding yields one METHOD_STRUCTURE_FINDINGS cluster.
 */
package com.melnevo.index.comments;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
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

/**
 * Groups method structure findings that belong to the same method.
 */
public class MethodStructureFindingsClusterStrategy implements IFindingClusterStrategy {

    private final MethodInfoIndex methodInfoIndex;

    public MethodStructureFindingsClusterStrategy(MethodInfoIndex methodInfoIndex) {
        this.methodInfoIndex = methodInfoIndex;
    }

    @Override
    public List<FindingCluster> getFindingClusters(UniformPath uniformPath, List<TrackedFinding> findings)
            throws StorageException {
        List<TrackedFinding> structureFindings = findings.stream().filter(FindingUtils::isStructureFinding)
                .collect(Collectors.toList());
        // Returning early avoids the method info lookup when there are no structure findings.
        if (structureFindings.size() == 0) {
            return Collections.emptyList();
        }
        List<AssociatedMethodInfo> associatedMethodInfos = methodInfoIndex
			.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				Collections.singletonList(uniformPath.toString()));
        // Keyed by method info, so grouping relies on that type's equality, and only methods that
        // received a finding appear as keys, which means no cluster is ever empty.
        ListMultimap<AssociatedMethodInfo, TrackedFinding> multimap = ArrayListMultimap.create();
        for (TrackedFinding finding : structureFindings) {
            OffsetBasedRegion findingRegion = FindingUtils.getFindingRegion(finding);
            for (AssociatedMethodInfo methodInfo : associatedMethodInfos) {
                if (methodInfo.getAssociatedRegion().overlaps(findingRegion)) {
                    multimap.put(methodInfo, finding);
                    // Stops at the first overlapping method, so a finding is never put into two
                    // clusters.
                    break;
                }
            }
        }
		List<FindingCluster> clusters = new ArrayList<>();
        for (Collection<TrackedFinding> findingsInMethod : multimap.asMap().values()) {
            clusters.add(new FindingCluster(EFindingClusterType.METHOD_STRUCTURE_FINDINGS, findingsInMethod));
        }
        return clusters;
    }

}
