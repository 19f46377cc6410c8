/*
 * Builds the pre-commit commit tree from uploads kept in the pre-commit upload branching layer.
 * For each commit, addNode reads that commit's staged upload info and adds a tree node, with the
 * upload's code parent as an extra parent. Before that, validateLatestContainedRevisionForBranch
 * asks for a rollback when the branch already holds a different revision. The remaining overrides
 * give the base class this updater's repository identifier, commit tree index, branching layer and
 * timestamp adjuster.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * {@link IUpdater} responsible for the {@link ECommitGranularity#EXTERNAL_UPLOAD_PRE_COMMIT} mode. This updater
 * maintains the {@link CommitTreeIndex}.
 */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

    /** Prefix for the revision in the repository log */
    /* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

    /** Repository identifier for the branched data layer. */
    public static final String REPOSITORY_IDENTIFIER = "precommit";

    /** The pre-commit upload branching layer. */
    @BranchingLayerAccess(PreCommitUploadStagingIndex.class)
    private IBranchingLayer preCommitUploadBranchingLayer;

    /** The commit tree index. */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "precommit-commit-tree")
    private CommitTreeIndex commitTreeIndex;

    /** Returns the revision string for the given commit, based on its timestamp. */
    /* package */ static String toRevisionString(CommitDescriptor commit) {
        // PreCommitUploadPersister uses the same string for change entries and the repository log
        // entry, so changing this format changes the revisions written there. An example is the
        // prefix followed by the UI-formatted date of the commit timestamp.
        return REVISION_PREFIX + DateUtils.getUiFormattedDateString(commit.getTimestamp());
    }

    /** {@inheritDoc} */
    @Override
    protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
            List<CommitTreeRevision> parentRevisions) throws StorageException {
        // Reading at the commit's own branch and timestamp returns the upload info staged for this
        // commit, not a later upload on the same branch.
        IStore storeForCommit = preCommitUploadBranchingLayer
                .openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
        PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();
        // A commit in the tree must have staged upload info, because the code parent below comes
        // from it.
        CCSMAssert.isNotNull(commitInfo, "commitInfo for " + commit + " was unexpectedly null");

        // The parent code commit is injected as an additional parent, unless it lies on the same branch as the
        // commit itself
        CommitDescriptor injectedParent = commitInfo.getParentCommit();

        if (injectedParent.getBranchName().equals(commit.getBranchName())) {
            // With no injected parent, the node is linked only through parentRevisions.
            injectedParent = null;
        }

        // The node's time is the commit timestamp, and the injected parent, when not null, joins
        // the parents from parentRevisions.
        commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions, CCSMAssert::fail,
                injectedParent);
    }

    @Override
    protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
            ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {

        // Branches matched by isPreCommit3BranchName skip the check, so several commits may
        // coexist on them.
        if (PreCommitUtils.isPreCommit3BranchName(commit.getBranchName())) {
            return;
        }

        // An empty Optional passes. For example, a stored revision "1000" and a commit timestamp
        // of 2000 throw, and the exception carries a map from this branch to 1L. A stored "2000"
        // with the same timestamp passes.
        if (latestContainedRevisionForBranch.isPresent()
                && !latestContainedRevisionForBranch.get().equals(String.valueOf(commit.getTimestamp()))) {
            throw new RepositoryNeedsRollbackException(
                    "Earlier commit (" + commit.getTimestamp()
                            + ") present on this precommit branch, needs to be rolled back",
                    Collections.singletonMap(commit.getBranchName(), 1L));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isCodeUpload() {
        // Marks these uploads as code uploads for the base class.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected String getRepositoryIdentifier() {
        return REPOSITORY_IDENTIFIER;
    }

    /** {@inheritDoc} */
    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    /** {@inheritDoc} */
    @Override
    protected IBranchingLayer getUploadBranchingLayer() {
        return preCommitUploadBranchingLayer;
    }

    /** {@inheritDoc} */
    @Override
    protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
        // The branchToFirstCodeCommit map is not consulted here, because the adjuster built from
        // timestampAdjustmentIndex applies to every commit.
        return new AdjustAllCommits(timestampAdjustmentIndex);
    }
}
