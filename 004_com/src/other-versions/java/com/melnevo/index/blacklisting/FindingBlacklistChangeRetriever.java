package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;

import java.util.Map;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Retrieves changes for Finding blacklist (external upload) repository.
 */
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Prefix used to name the configurations and storage index. */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";
	/** Name of the commit tree index for finding blacklist uploads. */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";
	/** The repository identifier of the finding blacklist upload repository. */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	@BranchingLayerAccess(value = FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return findingBlacklistStagingBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		return false;
	}

	/**
	 * Adapts the timestamps of the last commit before the branches are created to ensure the finding
	 * blacklist updates are importable.
	 */
	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// Maps a branch name to the timestamp of its first code commit; the adjuster uses it to
		// move the last blacklist node before that commit.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(
				timestampAdjustmentIndex,
				branchToFirstCodeCommit,
				skippedNode -> reportSkippedNode(skippedNode)
		);
	}
}
