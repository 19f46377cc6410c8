/*
 * Fits pre-commit uploads into the upload change retrieval of its base class by supplying the
 * repository identifier, the commit tree index, the upload branching layer and per-commit hooks.
 * For each upload commit, addNode reads the stored upload metadata at that commit's branch and
 * timestamp, then adds a commit tree node that links the upload's parent commit only when the
 * parent lies on another branch. validateLatestContainedRevisionForBranch requires that an
 * existing pre-commit branch's latest revision equals the incoming commit's timestamp, except on
 * pre-commit 3 branches.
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
 * Change retriever for the uploads on the precommit branches.
 */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Prefix of the revision strings of pre-commit uploads. */
	/* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

	/** Identifier of the pre-commit repository. */
	public static final String REPOSITORY_IDENTIFIER = "precommit";
	/**
	 * The branching layer containing the uploaded code for each pre-commit.
	 */
	@SuppressWarnings("unused")
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadBranchingLayer;

	/** Commit tree of the precommit branches. */
	@SuppressWarnings("unused")
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** Creates a revision string from a {@link CommitDescriptor}. */
	/* package */ static String toRevisionString(CommitDescriptor commit) {
		// The result depends only on the timestamp, so two commits on different branches with the
		// same timestamp get the same revision string.
		return REVISION_PREFIX + DateUtils.getUiFormattedDateString(commit.getTimestamp());
	}

	/** {@inheritDoc} */
    @Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {

		// Reads the upload store at this commit's branch and timestamp, so the metadata below is
		// the state as of this commit.
		IStore storeForCommit = preCommitUploadBranchingLayer
				.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();

		// Fails the assertion when no upload metadata was stored for this commit, instead of going
		// on to dereference a null parent.
		CCSMAssert.isNotNull(commitInfo, "commitInfo for " + commit + " was unexpectedly null");

		CommitDescriptor injectedParent = commitInfo.getParentCommit();
		if (injectedParent.getBranchName().equals(commit.getBranchName())) {
			// within the commit tree we only inject a parent if it
			// is on a different branch
			injectedParent = null;
		}

		// CCSMAssert::fail is handed over as the callback, so any problem the tree reports through
		// it becomes an assertion failure.
		commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions, CCSMAssert::fail,
				injectedParent);
	}

	/** {@inheritDoc} */
    @Override
	protected void validateLatestContainedRevisionForBranch(Optional<String> latestContainedRevisionForBranch,
			ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		if (PreCommitUtils.isPreCommit3BranchName(commit.getBranchName())) {
			// Pre-commit 3 branches are not validated here.
			return;
		}

		// For an existing branch, the latest contained revision must equal the incoming timestamp
		// in string form. For example, a stored "1700" with incoming timestamp 1700 passes, while
		// a stored "1600" with incoming 1700 throws. A new branch, given as an empty Optional,
		// always passes.
		if (latestContainedRevisionForBranch.isPresent() // does the branch already exist?
				&& !latestContainedRevisionForBranch.get().equals(String.valueOf(commit.getTimestamp()))) {
			// The exception carries a one-entry map from this branch name to 1L.
			throw new RepositoryNeedsRollbackException(
					"Earlier commit (" + commit.getTimestamp() + ") present on this precommit branch, needs to be rolled back",
					Collections.singletonMap(commit.getBranchName(), 1L));
		}
	}

	/** {@inheritDoc} */
    @Override
	protected boolean isCodeUpload() {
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
		// Ignores branchToFirstCodeCommit and adjusts every commit using the
		// timestampAdjustmentIndex from the base class.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	/** {@inheritDoc} */
    @Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		// Pre-commit commits are kept as uploaded, without the commit granularity transformation.
		return false;
	}
}
