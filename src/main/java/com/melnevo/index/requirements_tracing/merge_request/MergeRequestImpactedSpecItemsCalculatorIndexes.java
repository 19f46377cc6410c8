package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Helper class that bundles all indexes required for calculating the spec items impacted by a merge request.
 */
public class MergeRequestImpactedSpecItemsCalculatorIndexes {

    /** The HEAD of the source branch. */
    private final CommitDescriptor sourceBranchHead;
    /**
     * The merge base information, containing the merge base commit (used as HEAD parameter against the index) and all
     * relevant commits in the history between source and target branch. Cannot be <code>null</code>.
     */
    private final MergeBaseInfo mergeBaseInfo;
    /** All ancestors of this source branch. */
    private final Set<CommitDescriptor> ancestorsOfSource = new HashSet<>();

    /** The project storage system. */
    private final SchemaAwareStorageSystem projectStorageSystem;
    /**
     * The global storage system.
     */
    private final SchemaAwareStorageSystem globalStorageSystem;
    /**
     * The issue reference index.
     */
    private IssueReferenceIndex issueReferenceIndexAtSourceHead;
    /**
     * The issue reference index at the merge base.
     */
    private IssueReferenceIndex issueReferenceIndexAtMergeBase;
    /** The specitem code reference index at HEAD. */
    private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtSourceHead;
    /** The specitem code reference index at the merge base. */
    private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtMergeBase;
    /**
     * The token element index at the source branch head.
     */
    private TokenElementIndex tokenElementIndexAtSourceHead;
    /**
     * The token element index at the merge base.
     */
    private TokenElementIndex tokenElementIndexAtMergeBase;
    /** The spec item index. */
    private SpecItemIndex specItemIndex;
    /** The index for spec item histories. */
    private SpecItemHistoryIndex specItemHistoryIndex;
    /** The repository log index. */
    private RepositoryLogIndex repositoryLogIndex;
    /** The repository log file index. */
    private RepositoryLogFileIndex repositoryLogFileIndex;
    /**
     * The {@link HistoryAccessOption} for the commit at the head of the source branch.
     */
    private HistoryAccessOption historyAccessOptionAtSourceHead;

    /**
     * Creates a new {@link MergeRequestImpactedSpecItemsCalculatorIndexes} instance.
     */
    public MergeRequestImpactedSpecItemsCalculatorIndexes(CommitDescriptor sourceBranchHead,
                                                          MergeBaseInfo mergeBaseInfo,
                                                          SchemaAwareStorageSystem projectStorageSystem,
                                                          SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        this.sourceBranchHead = sourceBranchHead;
        this.mergeBaseInfo = mergeBaseInfo;
        // Only branch name and timestamp are copied, so the set can be probed with plain
        // CommitDescriptor values; parent information is dropped and descriptors differing only in
        // parents collapse into one entry.
        for (ParentedCommitDescriptor parentedCommitDescriptor : mergeBaseInfo.getAncestorsOfSource()) {
            ancestorsOfSource.add(new CommitDescriptor(parentedCommitDescriptor.getBranchName(),
                    parentedCommitDescriptor.getTimestamp()));
        }
        this.projectStorageSystem = projectStorageSystem;
        this.globalStorageSystem = globalStorageSystem;

        // Opened eagerly, so a storage failure surfaces from the constructor and every getter
        // afterwards returns an opened index.
        openIndexes();
    }

    /**
     * Opens all indexes that are needed for the calculation.
     */
    private void openIndexes() throws StorageException {
        // Kept in a field because callers read it through getHistoryAccessOptionAtSourceHead; the
        // merge-base option is only needed locally.
        this.historyAccessOptionAtSourceHead = IndexUtils.createReadHistoryAccessOption(sourceBranchHead);
        HistoryAccessOption historyAccessOptionAtMergeBase = IndexUtils
                .createReadHistoryAccessOption(mergeBaseInfo.getMergeBase());

        // The same index class is opened twice, once per commit, so differences between source
        // head and merge base can be compared.
        this.specItemCodeReferenceIndexAtSourceHead = projectStorageSystem
                .openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOptionAtSourceHead);
        this.specItemCodeReferenceIndexAtMergeBase = projectStorageSystem
                .openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOptionAtMergeBase);

        this.issueReferenceIndexAtSourceHead = projectStorageSystem
                .openProjectIndex(IssueReferenceIndex.class, historyAccessOptionAtSourceHead);
        this.issueReferenceIndexAtMergeBase = projectStorageSystem
                .openProjectIndex(IssueReferenceIndex.class, historyAccessOptionAtMergeBase);

        // Both token element indexes use the same "content" name and differ only in the commit
        // they are read at.
        this.tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
                "content", historyAccessOptionAtSourceHead);
        this.tokenElementIndexAtMergeBase = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
                "content", historyAccessOptionAtMergeBase);

        // A null history access option is passed for these four indexes, so unlike the others they
        // are not opened at the source head or merge base commit.
        this.specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, null);
        this.specItemHistoryIndex = projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
        this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
        this.repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
    }

    /** Returns the issue reference index at HEAD. */
    public IssueReferenceIndex getIssueReferenceIndexAtSourceHead() {
        return issueReferenceIndexAtSourceHead;
    }

    /** Returns the issue reference index at the merge base. */
    public IssueReferenceIndex getIssueReferenceIndexAtMergeBase() {
        return issueReferenceIndexAtMergeBase;
    }

    /** Returns the spec item code reference index at HEAD. */
    public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtSourceHead() {
        return specItemCodeReferenceIndexAtSourceHead;
    }

    /** Returns the spec item code reference index at the merge base. */
    public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtMergeBase() {
        return specItemCodeReferenceIndexAtMergeBase;
    }

    /** Returns the token element index at HEAD. */
    public TokenElementIndex getTokenElementIndexAtSourceHead() {
        return tokenElementIndexAtSourceHead;
    }

    /** Returns the token element index at the merge base. */
    public TokenElementIndex getTokenElementIndexAtMergeBase() {
        return tokenElementIndexAtMergeBase;
    }

    /** Returns the spec item index. */
    public SpecItemIndex getSpecItemIndex() {
        return specItemIndex;
    }

    /** Returns the repository log index. */
    public RepositoryLogIndex getRepositoryLogIndex() {
        return repositoryLogIndex;
    }

    /**
     * Returns the {@link RepositoryLogFileIndex}
     */
    public RepositoryLogFileIndex getRepositoryLogFileIndex() {
        return repositoryLogFileIndex;
    }

    /** Returns the spec item history index. */
    public SpecItemHistoryIndex getSpecItemHistoryIndex() {
        return specItemHistoryIndex;
    }

    /**
     * Returns the project storage system the indexes were opened from.
     */
    public SchemaAwareStorageSystem getProjectStorageSystem() {
        return projectStorageSystem;
    }

    /**
     * Returns the global storage system; no index here is opened from it.
     */
    public SchemaAwareStorageSystem getGlobalStorageSystem() {
        return globalStorageSystem;
    }

    /** Returns the {@link #sourceBranchHead}. */
    public CommitDescriptor getSourceBranchHead() {
        return sourceBranchHead;
    }

    /** Returns the merge base commit. */
    public CommitDescriptor getMergeBase() {
        // Read from mergeBaseInfo on each call rather than cached.
        return mergeBaseInfo.getMergeBase();
    }

    /** Returns the {@link #mergeBaseInfo}. */
    public MergeBaseInfo getMergeBaseInfo() {
        return mergeBaseInfo;
    }

    /** Returns the {@link #ancestorsOfSource}. */
    public Set<CommitDescriptor> getAncestorsOfSource() {
        // Returns the live set, not a copy, so changes by callers are visible to every other user
        // of this instance.
        return ancestorsOfSource;
    }

    /** Returns the {@link #historyAccessOptionAtSourceHead}. */
    public HistoryAccessOption getHistoryAccessOptionAtSourceHead() {
        return historyAccessOptionAtSourceHead;
    }

    /**
     * Returns whether there are spec item code references either at HEAD or at the merge base. This guard is helpful to
     * prematurely stop the calculation in early stages, if there is no reference to a spec item present.
     */
    public boolean specItemReferencesPresentInCodeBase() throws StorageException {
        // The merge base is checked first; the source head index is only read when the merge base
        // has no "##non-empty##" entry.
        return specItemCodeReferenceIndexAtMergeBase.getValue("##non-empty##") != null
                || specItemCodeReferenceIndexAtSourceHead.getValue("##non-empty##") != null;
    }
}
