package com.melnevo.index.issues;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.FindingIssuesMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitMappingIndexBase;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * This sync creates a mapping from the findings in the churn list of the
 * scheduling commit to the issues whose commit mappings were added or changed.
 *
 * It only runs if both the {@link RepositoryCommitIssueMappingIndex} and the
 * {@link FindingChurnListIndex} have changes.
 */
public class FindingIssueMappingSynchronizer extends AnalysisStepBase {

    /** Delta of changes in the {@link RepositoryCommitIssueMappingIndex} */
    @DeltaSource(RepositoryCommitIssueMappingIndex.class)
    private KeyDelta issueCommitDelta;

    /** Delta of changes in the {@link FindingChurnListIndex} */
    @DeltaSource(FindingChurnListIndex.class)
    private KeyDelta findingsChurnListDelta;

    /**
     * finding churn list index.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private FindingChurnListIndex findingChurnListIndex;

    /**
     * Stores the mapping into the {@link FindingIssuesMappingIndex}.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingIssuesMappingIndex findingToIssuesMappingIndex;

    /** {@inheritDoc} */
    @Override
    public void execute() throws Exception {

        // no changes in findings
        if (findingsChurnListDelta.isEmpty()) {
            // The mapping needs changes in both the finding churn list and the commit-to-issue
            // mapping. If either delta is empty, nothing is stored.
            return;
        }

        // no change in commits
        if (issueCommitDelta.isEmpty()) {
            return;
        }

        // Only the churn list of the scheduling commit is used, not the churn of every commit in
        // the delta.
        FindingChurnList churnList = findingChurnListIndex.getEntry(this.getSchedulingCommit());

        // A commit without a churn list entry produces no mapping.
        if (churnList == null) {
            return;
        }

        List<String> affectedFindingsIds = new ArrayList<>(churnList.getAllFindings().keySet());

        // Store keys are reduced to their issue IDs and deduplicated through the set. Every
        // finding in the churn list is then mapped to every affected issue.
        Set<MelnevoIssue.MelnevoIssueId> affectedIssueIds =
                RepositoryCommitMappingIndexBase.extractIssueIdsFromStoreKeys(issueCommitDelta.getAddedOrChangedKeys())
                .stream()
                .map(MelnevoIssue.MelnevoIssueId::fromInternalId)
                .collect(Collectors.toSet());
        this.findingToIssuesMappingIndex.storeFindingIssueMapping(affectedFindingsIds, affectedIssueIds);
    }
}
