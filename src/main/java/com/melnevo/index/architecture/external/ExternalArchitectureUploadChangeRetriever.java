package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;

import java.util.Map;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Retrieves the changes for external architecture uploads. See
 * {@link ExternalUploadChangeRetrieverBase} for details.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** We use this internal name as repository identifier. */
	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	/**
	 * The upload index. Used to get the files and content changed by an uploaded
	 * raw architecture revision.
	 */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalArchitectureUploadBranchingLayer;

	/**
	 * A simple commit tree index that will be filled with a single linear revision
	 * chain for all architecture uploads that took place for a certain branch. Used
	 * to determine the file change iterator.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Supplies the identifier the shared base logic uses for this kind of upload; it is the public
	 * REPOSITORY_IDENTIFIER constant, so other code can refer to the same value.
	 */
	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster(Map<String, Long> branchToFirstCodeCommit) {
		// The adjuster is built per call from the given branch-to-first-code-commit map, and
		// skipped nodes are routed to reportSkippedNode so they are reported, not silently
		// dropped.
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Always true here, so the base class keeps the first upload commit for architecture uploads.
	 */
	@Override
	protected boolean shouldPreserveInitialCommit() {
		return true;
	}
}
