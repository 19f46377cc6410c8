/*
 * Tracks the processing status of external analysis uploads while they are fed into a dedicated
 * commit tree. It supplies the base class with the result branching layer, the commit tree index
 * and an identifier. It hooks into two events. Every node added during tree expansion gets a
 * QUEUED step in the status index. Every node skipped by the adjuster gets a SKIPPED step with an
 * explanation. Both paths go through markUploadAs, which extends the stored status or creates one
 * from the upload's commit info.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Retrieves and appends changes from upload. */
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the associated commit tree index */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	/**
	 * Read by the base class to extract upload history, and cast by markUploadAs to
	 * CommitLayeringBranchingLayer, so the injected layer must be of that type.
	 */
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/**
	 * Bound by name so this retriever keeps its own commit tree.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// The base insertion runs first. It logs and swallows AssertionError, so the QUEUED step
		// is recorded even then.
		super.addNode(commitTree, commit, parentRevisions);
		markUploadAs(EExternalAnalysisProcessingStatus.QUEUED, commit, Collections.emptyList());
	}

	private void markUploadAs(EExternalAnalysisProcessingStatus processingStatus,
			CommitDescriptor commit, List<String> statusMessages) throws StorageException {
		// An existing status is reused so processing steps accumulate on one record per commit.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			ExternalAnalysisCommitInfo commitInfo = ExternalUploadIndexBase.loadCommitInfo(
					(CommitLayeringBranchingLayer) externalAnalysisResultBranchingLayer, commit);
			// Without commit info the status gets timestamp 0 and no partition.
			if (commitInfo == null) {
				// might happen for skipped uploads
				status = new ExternalAnalysisStatusInfo(commit, true, 0);
			} else {
				status = new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp());
				status.addPartition(commitInfo.getPartition());
			}
		}

		ExternalAnalysisProcessingStepInfo stepInfo = new ExternalAnalysisProcessingStepInfo(processingStatus,
				true);
		if (!statusMessages.isEmpty()) {
			stepInfo.addMessages(statusMessages);
		}
		// Each call appends exactly one step, carrying the given messages.
		status.addProcessingStep(stepInfo);

		// Writes the status back, whether it was newly created or extended.
		statusIndex.updateStatus(status);
	}


	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		// Uses the node's original rather than adjusted timestamp to identify the upload.
		CommitDescriptor commit = new CommitDescriptor(node.getBranchName(), node.getOriginalTimestamp());
		try {
			markUploadAs(EExternalAnalysisProcessingStatus.SKIPPED, commit,
					Collections.singletonList("Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			// The override cannot throw StorageException, so a failed status update is only logged
			// and skipping continues.
			LOGGER.error(e);
		}
	}

}
