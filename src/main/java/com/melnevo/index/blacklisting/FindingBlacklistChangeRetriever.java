package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;

import java.util.Map;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** A {@link ExternalUploadChangeRetrieverBase} for updates that include finding blacklist changes. */
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Log file prefix for updates that include finding blacklist change information. */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";

	/** Name of the commit tree index for {@link FindingBlacklistStagingIndex}. */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	/** Identifier shown for log entries. */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";
	/** The {@link IBranchingLayer} for the {@link FindingBlacklistStagingIndex}. */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	/**
	 * The commit tree for all update commits to this index.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// This READ_WRITE tree is the one the persister reads READ_ONLY under the same
		// COMMIT_TREE_INDEX_NAME, so both constants must stay equal.
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		// Same staging branching layer as the persister's, both bound to
		// FindingBlacklistStagingIndex.
		return findingBlacklistStagingBranchingLayer;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
		// Uses the inherited timestampAdjustmentIndex. Nodes the adjuster skips are passed to
		// reportSkippedNode.
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		// Matches FindingBlacklistChangePersister, which also returns false.
		return false;
	}
}
