/*
 * Applies finding blacklist changes from staged upload commits to the blacklist indexes and
 * records them in the repository log. For each batch of new commit tree nodes, the commit info is
 * read from the staging index for each node. Each ADD or REMOVE event is applied to both the
 * per-branch blacklist index and the cross-branch index. The batch is then summarized as one
 * repository log entry with its file entries. The remaining overrides supply the base class with
 * the staging branching layer, the commit tree and its delta, the commit type and the staging
 * index factory.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** A {@link ExternalUploadPersisterBase} for updates that include finding blacklist changes. */
public class FindingBlacklistChangePersister extends ExternalUploadPersisterBase<FindingBlacklistCommit> {

	/** The {@link IBranchingLayer} for the {@link FindingBlacklistStagingIndex}. */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	/** Index to be updated with blacklist entries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex blacklistIndex;

	/**
	 * Blacklist store containing the latest blacklist event per finding across all branches.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	/** The index of tracked findings. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsById;

	/** The commit tree of the staging area. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/** The new commit tree nodes to process. */
	@DeltaSource(value = CommitTreeIndex.class, indexName = FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	/**
	 * Exposes the delta of new nodes in the staging commit tree named by the retriever's commit
	 * tree index name, so both sides work on the same tree.
	 */
	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	/** Processes a batch of external update commits that include finding exclusion change info. */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents;
		{
			// All read index accesses, that use information from the current update batch and all index write calls go
			// in here
			allEvents = collectAllEvents(commitTreeNodes);
		}

		// A batch whose commits carry no events writes no log entry at all.
		if (allEvents.isEmpty()) {
			return;
		}

		// The user always comes from one arbitrary event of the set; its own message is kept only
		// when the batch holds exactly one event.
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.getCommitMessage();
		if (allEvents.size() > 1) {
			// For example, three events give "Finding exclusion state changed for 3 findings".
			commitMessage = "Finding exclusion state changed for " + allEvents.size() + " findings";
		}

		// Null or empty paths are dropped, but duplicates stay: paths a, a, b yield three file
		// entries while the distinct count passed below is 2.
		List<String> uniformPaths = allEvents.stream().map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path)).collect(Collectors.toList());

		writeRepositoryLogEntry(getSchedulingCommit(), FindingBlacklistChangeRetriever.FINDING_BLACKLISTING_PREFIX,
				commitMessage, event.getUser(), 0, (int) uniformPaths.stream().distinct().count(), 0);
		writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths, Collections.emptyList());
	}

	/**
	 * Index writes happen here while events are collected, in node order and then in event order
	 * within each commit, so a later event for the same finding overwrites an earlier one in the
	 * per-branch index.
	 */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			FindingBlacklistCommit blacklistCommit = getExternalUploadIndex(node).getCommitInfo();
			for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
				String blacklistFindingId = blacklistEvent.getFindingId();
				allEvents.add(blacklistEvent);
				switch (blacklistEvent.getType()) {
				case ADD:
					// An ADD event must carry blacklist info; an empty Optional makes get() throw
					// and aborts the batch.
					FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();
					blacklistIndex.setValue(blacklistFindingId, blacklistInfo);
					// The cross-branch index receives the whole info for additions, but only the
					// finding ID plus the commit timestamp for removals, which its removeIfNewer
					// call compares against.
					crossBranchBlacklistIndex.setIfNewer(blacklistInfo);
					break;
				case REMOVE:
					blacklistIndex.removeValue(blacklistFindingId);
					crossBranchBlacklistIndex.removeIfNewer(blacklistFindingId, blacklistCommit.getTimestamp());
					break;
				default:
					// An unknown event type fails the assertion instead of being silently skipped.
					CCSMAssert.fail("Unknown blacklist event type: " + blacklistEvent.getType());
					break;
				}
			}
		}
		return allEvents;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldApplyCommitGranularityTransformation() {
		// Returns false, matching the retriever, so no commit granularity transformation is
		// applied to these uploads.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return findingBlacklistStagingBranchingLayer;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected ECommitType getCommitType() {
		return ECommitType.BLACKLIST_COMMIT;
	}

	/** {@inheritDoc} */
	@Override
	protected FindingBlacklistStagingIndex createExternalUploadIndex(IStore store) {
		// Wraps the given store so that commit info of each node can be read through the staging
		// index type.
		return new FindingBlacklistStagingIndex(store);
	}
}
