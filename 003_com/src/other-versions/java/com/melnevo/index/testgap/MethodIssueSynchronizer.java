package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Refreshes the {@link MethodIssueIndex} with all issue IDs matched with the current commit. Mappings of changed
 * methods are carried over from their predecessors.
 */
public class MethodIssueSynchronizer extends AnalysisStepBase {

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private MetaIndex metaIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private MethodIssueIndex methodIssueIndex;

    /**
     * Holds one index per parent revision; branchIndex in createUnionedPredecessorMappings matches
     * positions in each changed method's predecessor list.
     */
    @IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
    private List<MethodIssueIndex> oldMethodIssueIndexes;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private MethodInfoIndex methodInfoIndex;

    @IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
    private MethodInfoIndex oldMethodInfoIndex;

    @DeltaSource(MethodInfoIndex.class)
    private KeyDelta methodInfoDelta;

    @Override
    public void execute() throws StorageException {
        // Without an issue tracker or an issue CSV report mapping, the index is left untouched for
        // this commit.
        if (!isIssueConnectorConfigured()) {
            return;
        }
        List<String> currentIssueIds = getCurrentIssueIds();

        MethodInfoDelta delta = new MethodInfoDelta(methodInfoDelta, methodInfoIndex, oldMethodInfoIndex);
        // Added methods with a real predecessor are handled as changes, which carry over their
        // mappings, rather than as fresh additions.
        List<MethodLocation> addedLocations = extractLocationsActuallyAddedOnBranch(delta.getAddedMethods());
        Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods =
                createNewMappingsForChangedMethods(delta.getChangedLocations(), currentIssueIds);

        methodIssueIndex.updateMappings(currentIssueIds, getSchedulingCommit().getTimestamp(),
                delta.getDeletedLocations(), addedLocations, changedMethods);
    }

    /** Returns whether an issue connector is configured. If not, the whole step is skipped. */
    private boolean isIssueConnectorConfigured() throws StorageException {
        UnmodifiableList<ConnectorConfiguration> connectors =
                metaIndex.getValue(ProjectConfiguration.class).getConnectors();
        Set<String> issueTrackers =
                new HashSet<>(CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));
        for (ConnectorConfiguration connector : connectors) {
            if (issueTrackers.contains(connector.getType())) {
                return true;
            } else {
                String analysisReportMapping = connector.getOptionValue("Analysis report mapping");
                if (analysisReportMapping != null && analysisReportMapping.contains(EReportFormat.ISSUE_CSV.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Extracts the locations of all methods that are new on this branch, i.e. have no real predecessors. */
    private static List<MethodLocation> extractLocationsActuallyAddedOnBranch(List<AssociatedMethodInfo> addedMethods) {
        return addedMethods.stream().filter(MethodInfo::hasNoRealPredecessors)
                .map(AssociatedMethodInfo::getLocation).collect(Collectors.toList());
    }

    /**
     * Creates new mappings for all {@link MethodInfoDelta.ChangedMethod} by merging all
     * associated mappings of all predecessors and the current timestamp.
     */
    private Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> createNewMappingsForChangedMethods(
            List<MethodInfoDelta.ChangedMethod> changedMethods, List<String> currentIssueIds)
            throws StorageException {
        Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> unionedMappings =
                createUnionedPredecessorMappings(changedMethods);
        for (MethodInfoDelta.ChangedMethod changedMethod : changedMethods) {
            // The && binds tighter than ||. Merge commits only inherit predecessor mappings unless
            // they resolve a conflict.
            if (changedMethod.isMergeConflictResolution() || !changedMethod.isFromMergeCommit() && changedMethod
                    .isRealChange()) {
                // only merge conflict resolutions and real changes outside of merge commits get the current issues
                for (String issueId : currentIssueIds) {
                    // Every changed method already has an entry here, because the unioned map gets
                    // one entry per changed method for each parent revision, so get never returns
                    // null.
                    unionedMappings.get(changedMethod).put(issueId, getSchedulingCommit().getTimestamp());
                }
            }
        }
        return unionedMappings;
    }

    /**
     * For each branch, queries the old method issue index for the mappings of each changed method's predecessor on
     * this branch and merges the results per changed method, keeping the latest timestamp per issue.
     */
    private Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> createUnionedPredecessorMappings(
            List<MethodInfoDelta.ChangedMethod> changedMethods) throws StorageException {
        Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> unionedPredecessorMappings = new HashMap<>();

        for (int branchIndex = 0; branchIndex < oldMethodIssueIndexes.size(); branchIndex++) {
            List<MethodLocation> predecessorsOnBranch = getPredecessorsOnBranch(changedMethods, branchIndex);
            List<Map<String, Long>> oldMappings =
                    oldMethodIssueIndexes.get(branchIndex).getMappingsForLocations(predecessorsOnBranch);

            for (int i = 0; i < changedMethods.size(); i++) {
                MethodInfoDelta.ChangedMethod changedMethod = changedMethods.get(i);
                Map<String, Long> oldMapping = oldMappings.get(i);
                // Merging across parent revisions keeps the latest timestamp per issue. With no
                // parent revision the map stays empty and later lookups would fail.
                unionedPredecessorMappings.merge(changedMethod, oldMapping,
                        MethodIssueSynchronizer::mergeMappings);
            }
        }
        return unionedPredecessorMappings;
    }

    /** Returns the predecessors of all given methods for the given branch. */
    private static List<MethodLocation> getPredecessorsOnBranch(
            List<MethodInfoDelta.ChangedMethod> movedMethods, int branchIndex) {
        return CollectionUtils
                .map(movedMethods, movedMethod -> movedMethod.getPredecessors().get(branchIndex));
    }

    /**
     * Merges both mappings using the maximum value of either timestamp as the value of all keys and returns the new
     * mapping.
     */
    private static Map<String, Long> mergeMappings(Map<String, Long> mapping1, Map<String, Long> mapping2) {
        Map<String, Long> newMapping = new HashMap<>(mapping1);
        // Example: {A=5} and {A=7, B=3} give {A=7, B=3}. Neither input map is modified.
        mapping2.forEach((key, value) -> newMapping.merge(key, value, Long::max));
        return newMapping;
    }

    /** Retrieves all issue IDs associated with this commit. */
    private List<String> getCurrentIssueIds() throws StorageException {
        List<String> issuesForCurrentTimestamp =
                repositoryCommitIssueMappingIndex.getIssuesForCommit(getSchedulingCommit());
        if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
            // A commit without issues is still recorded, under the placeholder ID "[no-issue]".
            return Collections.singletonList("[no-issue]");
        } else {
            return issuesForCurrentTimestamp;
        }
    }
}
