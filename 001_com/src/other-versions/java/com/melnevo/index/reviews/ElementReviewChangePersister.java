/*
 * Turns a batch of review commit-tree nodes into per-path review statuses and a single repository
 * log entry. The overridden getters supply ExternalUploadPersisterBase with the review commit tree
 * and its delta, the review upload branching layer, a factory for the upload index, the repository
 * identifier and the commit type. processCommitsForNodes reads each node's ElementReviewCommit
 * from its upload index, writes the statuses to the review status index and logs the batch against
 * the scheduling commit.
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
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes information about element reviews into the {@value ElementReviewStatusIndex#INDEX_NAME} index and writes
 * repository log entries for the review commits of a {@link CommitTreeIndex} to scroll through the code review
 * history.
 */
public class ElementReviewChangePersister extends ExternalUploadPersisterBase<ElementReviewCommit> {

	/** Overall code review status per path */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementReviewStatusIndex reviewStatusIndex;

	/** The upload index containing all reviews */
	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer uploadIndexBranchingLayer;

	/** The index used to store fake commits representing single reviews in temporal order */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * The delta containing newly scheduled elements in
	 * {@value ElementReviewChangeRetriever#COMMIT_TREE_INDEX_NAME}.
	 */
	@DeltaSource(value = CommitTreeIndex.class, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return uploadIndexBranchingLayer;
	}

	@Override
	protected ExternalUploadIndexBase<ElementReviewCommit> createExternalUploadIndex(IStore store) {
		return new ElementReviewUploadIndex(store);
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// An empty batch returns early, so no status is written and no log entry with a null user
		// or the bare "Code Review:" message is created.
		if (commitTreeNodes.isEmpty()) {
			return;
		}

		// Only the first node's user is kept, so a batch reviewed by several users is logged under
		// the first one's name.
		String user = null;
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList<>();
		// The set counts each path once for the log, while reviewStatusValues keeps one pair per
		// node, duplicates included, in node order.
		Set<String> uniformPaths = new HashSet<>();
		String message = "Code Review:";

		for (ICommitTreeNode node : commitTreeNodes) {
			ElementReviewCommit commitInfo = getExternalUploadIndex(node).getCommitInfo();
			if (user == null) {
				user = commitInfo.getUser();
			}

			uniformPaths.add(commitInfo.getUniformPath());
			// Each status carries the commit's own user and timestamp, not the batch user chosen
			// above.
			reviewStatusValues.add(commitInfo.getUniformPath(),
					new ElementReviewStatus(commitInfo.getReviewStatus(), commitInfo.getUser(),
							commitInfo.getTimestamp()));
			// Each node appends one clause; for example, two nodes with DONE and REWORK give "Code
			// Review: <name1> set to 'Done' <name2> set to 'In rework'".
			message += " " + UniformPathUtils.getElementName(commitInfo.getUniformPath()) + " set to '"
					+ commitInfo.getReviewStatus().getReadableName() + "'";
		}

		reviewStatusIndex.setValues(reviewStatusValues);

		// The number of distinct paths is passed for the log entry, so two reviews of the same
		// file count as one.
		writeRepositoryLogEntry(getSchedulingCommit(), "code-review", message, user, 0, uniformPaths.size(), 0);
		// The distinct reviewed paths are recorded as the log's file entries, and an empty list is
		// passed as the second collection.
		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.emptyList());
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
