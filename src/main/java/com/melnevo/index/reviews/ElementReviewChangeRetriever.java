/*
 * Supplies the hooks an ExternalUploadChangeRetrieverBase needs to read code review uploads: the
 * ElementReviewUploadIndex branching layer, a writable commit tree index under its own name and a
 * repository identifier. The two public constants are also used by ElementReviewChangePersister,
 * which opens the same commit tree read-only and reports the same identifier, so changing either
 * one affects both classes.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * {@link org.solmerio.engine.core.core.IProcessor Processor} for the retrieval of Melnevo code review information.
 */
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/**
	 * Index name under which this retriever writes the commit tree and the persister reads it.
	 */
	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer reviewUploadBranchingLayer;
	/** The {@link CommitTreeIndex}. */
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

	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		return false;
	}

}
