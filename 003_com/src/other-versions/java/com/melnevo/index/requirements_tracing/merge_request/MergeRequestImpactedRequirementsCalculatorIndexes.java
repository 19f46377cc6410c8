/*
 * Opens six project indexes when constructed and hands them out through getters: requirement code
 * references, issue references and token elements, each read once at the source branch head and
 * once at the merge base. The calculator reads its issue references, token elements and per-path
 * code reference maps from these. The two commits and the storage system are exposed as well, so
 * the ambiguity resolution strategies can be built against the same commits. All index fields are
 * assigned in the constructor, so a failed open surfaces there as a StorageException rather than
 * later in a getter.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.RequirementCodeReferenceIndex;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Helper class which opens and manages the necessary indexes for the {@link MergeRequestImpactedRequirementsCalculator}. */
public class MergeRequestImpactedRequirementsCalculatorIndexes {

    /**
     * Commit whose state the three source-head indexes are read at; it is also copied into every
     * RequirementReferenceDiff as the source commit.
     */
    private final CommitDescriptor sourceBranchHead;
    /**
     * Commit whose state the three merge-base indexes are read at; it is also copied into every
     * RequirementReferenceDiff as the merge base commit.
     */
    private final CommitDescriptor mergeBase;
    private final SchemaAwareStorageSystem projectStorageSystem;
    private IssueReferenceIndex issueReferenceIndexAtSourceHead;
    private IssueReferenceIndex issueReferenceIndexAtMergeBase;
    private RequirementCodeReferenceIndex requirementCodeReferenceIndexAtSourceHead;
    private RequirementCodeReferenceIndex requirementCodeReferenceIndexAtMergeBase;
    private TokenElementIndex tokenElementIndexAtSourceHead;
    private TokenElementIndex tokenElementIndexAtMergeBase;

    public MergeRequestImpactedRequirementsCalculatorIndexes(CommitDescriptor sourceBranchHead,
            CommitDescriptor mergeBase,
            SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
        this.sourceBranchHead = sourceBranchHead;
        this.mergeBase = mergeBase;
        this.projectStorageSystem = projectStorageSystem;
        openIndexes();
    }

    /**
     * One read history option is built per commit and shared by the three indexes opened at that
     * commit, so each source-head and merge-base pair differs only in the commit it reads.
     */
    private void openIndexes() throws StorageException {
        HistoryAccessOption historyAccessOptionAtSourceHead = IndexUtils.createReadHistoryAccessOption(sourceBranchHead);
        HistoryAccessOption historyAccessOptionAtMergeBase = IndexUtils.createReadHistoryAccessOption(mergeBase);

        requirementCodeReferenceIndexAtSourceHead = projectStorageSystem.openProjectIndex(
                RequirementCodeReferenceIndex.class, historyAccessOptionAtSourceHead);
        requirementCodeReferenceIndexAtMergeBase = projectStorageSystem.openProjectIndex(
                RequirementCodeReferenceIndex.class, historyAccessOptionAtMergeBase);

        issueReferenceIndexAtSourceHead = projectStorageSystem.openProjectIndex(
                IssueReferenceIndex.class, historyAccessOptionAtSourceHead);
        issueReferenceIndexAtMergeBase = projectStorageSystem.openProjectIndex(
                IssueReferenceIndex.class, historyAccessOptionAtMergeBase);
        // Token element indexes take the extra "content" argument, unlike the other two kinds. The
        // calculator asks them for values by uniform path and pairs the returned list with its
        // path list position by position.
        tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
                historyAccessOptionAtSourceHead);
        tokenElementIndexAtMergeBase = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
                "content", historyAccessOptionAtMergeBase);
    }

    public IssueReferenceIndex getIssueReferenceIndexAtSourceHead() {
        return issueReferenceIndexAtSourceHead;
    }

    public IssueReferenceIndex getIssueReferenceIndexAtMergeBase() {
        return issueReferenceIndexAtMergeBase;
    }

    public RequirementCodeReferenceIndex getRequirementCodeReferenceIndexAtSourceHead() {
        return requirementCodeReferenceIndexAtSourceHead;
    }

    public RequirementCodeReferenceIndex getRequirementCodeReferenceIndexAtMergeBase() {
        return requirementCodeReferenceIndexAtMergeBase;
    }

    public TokenElementIndex getTokenElementIndexAtSourceHead() {
        return tokenElementIndexAtSourceHead;
    }

    public TokenElementIndex getTokenElementIndexAtMergeBase() {
        return tokenElementIndexAtMergeBase;
    }

    public SchemaAwareStorageSystem getProjectStorageSystem() {
        return projectStorageSystem;
    }

    public CommitDescriptor getSourceBranchHead() {
        return sourceBranchHead;
    }

    public CommitDescriptor getMergeBase() {
        return mergeBase;
    }

    /**
     * True when the key "##non-empty##" has a value in either requirement code reference index.
     * The merge base is checked first, and the source head is read only when that lookup returns
     * null.
     */
    public boolean requirementReferencesPresentInCodeBase() throws StorageException {
        return this.requirementCodeReferenceIndexAtMergeBase.getValue("##non-empty##") != null
                || this.requirementCodeReferenceIndexAtSourceHead.getValue("##non-empty##") != null;
    }
}
