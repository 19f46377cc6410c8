/*
 * Turns uploaded code review commits into index writes for one batch of commit tree nodes: for
 * each node it reads the ElementReviewCommit from that node's upload index, then records the new
 * status with user and timestamp in the review status index and adds an external-upload history
 * entry per path. One repository log entry and its file entries are then written for the whole
 * batch. The remaining overrides supply the commit tree, its delta and the upload branching layer.
 * The commit tree is the one named by ElementReviewChangeRetriever's constant, and the repository
 * identifier is shared with that retriever.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link org.solmerio.engine.core.core.IProcessor Processor} for the processing of review status changes for files,
 * submitted from Melnevo.
 */
public class ElementReviewChangePersister extends ExternalUploadPersisterBase<ElementReviewCommit> {

	/** The review status index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementReviewStatusIndex reviewStatusIndex;

	/** The UploadIndex branching layer. */
	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer uploadIndexBranchingLayer;
	/** The {@link CommitTreeIndex}. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;
	/** Delta on the commit tree index. */
	@DeltaSource(value = CommitTreeIndex.class, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		// Kept false here, matching the same setting in ElementReviewChangeRetriever.
		return false;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return uploadIndexBranchingLayer;
	}

	@Override
	protected ExternalUploadIndexBase<ElementReviewCommit> createExternalUploadIndex(IStore baseStore) {
		return new ElementReviewUploadIndex(baseStore);
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// An empty batch returns before any index or log write, so no log entry with zero files is
		// produced.
		if (commitTreeNodes.isEmpty()) {
			return;
		}

		// Only the first commit's user is kept; it becomes the author of the single log entry even
		// when later commits in the batch came from other users.
		String user = null;
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList<>();
		PairList<String, ElementHistoryEntry> elementHistoryValues = new PairList<>();

		// The set removes duplicates, so two status changes for the same file in one batch count
		// as one file in the log, while reviewStatusValues and elementHistoryValues still get one
		// pair per commit in batch order.
		Set<String> uniformPaths = new HashSet<>();
		// The message grows per commit with the element name (not the full path) and the readable
		// status, e.g. "Code Review: Foo.java set to 'Done' Bar.java set to 'In rework'".
		String message = "Code Review:";
		for (ICommitTreeNode node : commitTreeNodes) {
			ElementReviewCommit commitInfo = getExternalUploadIndex(node).getCommitInfo();
			if (user == null) {
				user = commitInfo.getUser();
			}
			uniformPaths.add(commitInfo.getUniformPath());
			reviewStatusValues.add(commitInfo.getUniformPath(), new ElementReviewStatus(commitInfo.getReviewStatus(),
					commitInfo.getUser(), commitInfo.getTimestamp()));
			elementHistoryValues.add(commitInfo.getUniformPath(),
					new ElementHistoryEntry(ERepositoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, commitInfo.getCommit()));
			message += " " + UniformPathUtils.getElementName(commitInfo.getUniformPath()) + " set to '"
					+ commitInfo.getReviewStatus().getReadableName() + "'";
		}

		reviewStatusIndex.setValues(reviewStatusValues);
		elementHistoryIndex.setValues(elementHistoryValues);

		// Both log writes are attached to the scheduling commit, not to the individual review
		// commits, and the deduplicated path count is passed as the number of changed files.
		writeRepositoryLogEntry(getSchedulingCommit(), "code-review", message, user, 0, uniformPaths.size(), 0);
		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.<String>emptyList());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_REVIEW;
	}

}
