package com.melnevo.index.reviews;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Retrieves notifications about added element reviews and store them in the {@link ElementReviewUploadIndex} by uniform
 * path.
 */
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The name of the commit tree index relevant for the element reviews. */
	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	/** The repository identifier used for log entries. */
	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	/** The upload index containing all reviews */
	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer reviewUploadBranchingLayer;

	/** The index used to store fake commits representing single reviews in temporal order */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return reviewUploadBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}
}
