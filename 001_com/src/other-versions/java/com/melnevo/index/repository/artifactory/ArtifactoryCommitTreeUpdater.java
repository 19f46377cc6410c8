package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A strategy class that provides operation for adding and requesting roll backs of revisions of the
 * commit tree.
 */
/* package */ class ArtifactoryCommitTreeUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit tree to update */
	private final ICommitTree commitTree;

	/** Contains the ordered state of the commit tree for quick lookup operations. */
	private final CommitTreeLookup commitTreeLookup;

	/**
	 * The {@link ArtifactoryArchiveIndex} of this repository which knows how the archives
	 * are uniquely identified
	 */
	private final ArtifactoryArchiveIndex artifactoryArchiveIndex;

	/** The index holding the analysis state per branch. */
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * The lower boundary for changes in Melnevo. Revisions older than that are only
	 * considered if they do not affect already analyzed data.
	 */
	private final long lowerTimestampBoundaryForChanges;

	/**
	 * Constructor for the commit tree updater of the {@link ArtifactoryChangeRetriever}.
	 */
	/* package */ ArtifactoryCommitTreeUpdater(ICommitTree commitTree,
			ArtifactoryArchiveIndex artifactoryArchiveIndex,
			BranchAnalysisStateIndex branchAnalysisStateIndex, long lowerTimestampBoundaryForChanges) {
        this.artifactoryArchiveIndex = artifactoryArchiveIndex;
        this.branchAnalysisStateIndex = branchAnalysisStateIndex;
        this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
        this.commitTree = commitTree;
		commitTreeLookup = new CommitTreeLookup(commitTree);
    }

	/**
	 * Analyzes the remote archives and the local {@link #commitTree} and determines if any revisions have to be
	 * inserted, rolled back, et cetera. Keeps a small {@link CommitTreeLookup} map to cache some reoccurring look ups.
     * When in doubt a roll back will always be requested.
     */
	/* package */ void updateCommitTree(
			ArtifactoryRepositoryConnection.RemoteArtifactoryRevisions remoteRevisions) throws RepositoryException {
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		List<ArtifactoryRepositoryConnection.ArtifactoryRevision> revisionsToAdd = new ArrayList<>();

		Set<ArtifactoryRepositoryConnection.ArtifactoryRevision> revisions = remoteRevisions.getRevisions();
		// Revisions in the local tree but missing remotely trigger rollbacks on their branch.
		rollbackRemovedRevisions(rollbackTimestampByBranch,
				CollectionUtils.differenceSet(commitTreeLookup.getAllRevisions(), revisions));

		// sort to ensure that parents are added before their children
		try {
			// Sorting puts parents before their children, because determineParentRevisions links
			// each new node to the latest node already present on its branch.
			for (ArtifactoryRepositoryConnection.ArtifactoryRevision revision : CollectionUtils.sort(revisions)) {
				collectUpdatesForRevision(remoteRevisions, rollbackTimestampByBranch, revisionsToAdd, revision);
			}
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

		// Any rollback aborts the whole update before any node is added, so the tree is never
		// partly updated. Archive index writes made above are kept, though.
		if (!rollbackTimestampByBranch.isEmpty()) {
			LOGGER.debug("Requesting rollback to: {}", rollbackTimestampByBranch);
			// stop processing here without making any changes to the commit tree
			throw new RepositoryNeedsRollbackException("Revisions have been removed updated or deleted.",
					rollbackTimestampByBranch);
		}

		if (revisionsToAdd.isEmpty()) {
			LOGGER.debug("No new revisions to add.");
			return;
		}

		LOGGER.debug("Inserting revisions into commit tree: {}", revisionsToAdd);
		revisionsToAdd.forEach(this::addRevisionToCommitTree);
        LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
	}

	private void addRevisionToCommitTree(ArtifactoryRepositoryConnection.ArtifactoryRevision revision) {
		// A node's parent is the latest revision already in the tree on the same branch, so the
		// insertion order decides the chain.
		commitTree.addNode(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree));
	}

	private static ArtifactoryRepositoryConnection.ArtifactoryRevision createArtifactoryRevisionFromNode(
			ICommitTreeNode node) {
		CommitTreeRevision containedRevision = node.getRevision();
		return new ArtifactoryRepositoryConnection.ArtifactoryRevision(containedRevision.getRevision(),
				containedRevision.getBranchName(), node.getOriginalTimestamp());
	}

	/**
	 * Collects updates for the provided {@link ArtifactoryRepositoryConnection.ArtifactoryRevision}.
	 *
	 * @param remoteCommitTree
	 * 		contains the known remote structure of the commit tree as acquired from the remote servers.
	 * @param rollbackTimestampByBranch
	 * 		for collecting roll backs on a branch base
	 * @param revisionsToAdd
	 * 		list of revisions to be added to the tree at the end of the update
	 * @param revision
	 * 		the current update revision
	 */
	private void collectUpdatesForRevision(
			ArtifactoryRepositoryConnection.RemoteArtifactoryRevisions remoteCommitTree,
			Map<String, Long> rollbackTimestampByBranch,
			List<ArtifactoryRepositoryConnection.ArtifactoryRevision> revisionsToAdd,
			ArtifactoryRepositoryConnection.ArtifactoryRevision revision) throws RepositoryException, StorageException {

		if (commitTreeLookup.contains(revision)) {
			updateRevision(remoteCommitTree, rollbackTimestampByBranch, revision);
			return;
		}

        // new commit tree node
        if (!isRevisionIncluded(revision)) {
            return;
        }
        ArtifactoryRepositoryConnection.ArtifactoryRevision latestNode =
				commitTreeLookup.getLatestNode(revision.getBranchName());
        // Nodes can only be appended at the end of a branch; an older revision arriving late
        // forces a rollback to just before it.
        if (latestNode != null
				&& latestNode.getTimestamp() > revision.getTimestamp()) {
            // a later node exists on this branch, so a rollback is needed
            // to insert this revision
            LOGGER.debug(
                    "Requesting rollback for revision {} to insert it because later commit tree node {} is present",
                    revision, latestNode);
            insertRollback(rollbackTimestampByBranch, revision);
        } else {
			updateArchivesForRevision(remoteCommitTree, revision);
			revisionsToAdd.add(revision);
		}
	}

	/**
	 * Updates the provided revision in the commit tree, if it's not excluded
	 * from the analysis (see {@link #isRevisionIncluded(ArtifactoryRepositoryConnection.ArtifactoryRevision)}).
	 */
	private void updateRevision(ArtifactoryRepositoryConnection.RemoteArtifactoryRevisions remoteCommitTree,
			Map<String, Long> rollbackTimestampByBranch, ArtifactoryRepositoryConnection.ArtifactoryRevision revision)
			throws StorageException, RepositoryException {
		boolean hadUpdate = updateArchivesForRevision(remoteCommitTree, revision);
		// An excluded revision still has its archive set stored but never triggers a rollback.
		if (hadUpdate && isRevisionIncluded(revision)) {
			LOGGER.debug("Requesting rollback for revision {} because archives changed",
					revision);
			insertRollback(rollbackTimestampByBranch, revision);
		}
	}

	/**
	 * Extracts the archive path for the revision from the {@link ArtifactoryRepositoryConnection.RemoteArtifactoryRevisions} and
	 * writes it in the {@link ArtifactoryArchiveIndex}
	 * @return {@code true} if the archive set changed for the revision.
	 */
	private boolean updateArchivesForRevision(
			ArtifactoryRepositoryConnection.RemoteArtifactoryRevisions remoteCommitTree,
			ArtifactoryRepositoryConnection.ArtifactoryRevision revision) throws StorageException {
		Set<String> archivePaths = remoteCommitTree.getArchivePathsForRevision(revision);
		return artifactoryArchiveIndex.updateArchivesForRevision(revision, archivePaths);
	}

	/**
	 * Collects for all the given revisions schedules a roll back.
	 */
	private void rollbackRemovedRevisions(Map<String, Long> rollbackTimestampByBranch,
			Set<ArtifactoryRepositoryConnection.ArtifactoryRevision> removedRevisions) throws RepositoryException {
		for (ArtifactoryRepositoryConnection.ArtifactoryRevision removedRevision : removedRevisions) {
			if (isRevisionIncluded(removedRevision)) {
				LOGGER.debug("Rolling back for removed revision: {}", removedRevision);
				insertRollback(rollbackTimestampByBranch, removedRevision);
			}
		}
	}

	/**
	 * Inserts an entry in the {@code rollbackTimestampByBranch} for the provided
	 * revision with a timestamp just before the revision. In case that multiple
	 * branch rollbacks are requested, the lowest timestamp of all requests per
	 * branch will be used.
	 */
	private static void insertRollback(Map<String, Long> rollbackTimestampByBranch,
			ArtifactoryRepositoryConnection.ArtifactoryRevision revision) {
		long knownTimestamp = rollbackTimestampByBranch.getOrDefault(revision.getBranchName(), Long.MAX_VALUE);
		// Rolls back to one millisecond before the revision, keeping the earliest request per
		// branch; for example, requests at 1000 and 800 give 799.
		rollbackTimestampByBranch.put(revision.getBranchName(), Math.min(knownTimestamp, revision.getTimestamp() - 1));
	}

	/**
	 * Determines the sorted list of parent revisions of the provided revision
	 * based on the current state of the commit tree.
	 * Artifactory revision information does not contain any parent info and we
	 * will therefore always return the latest tree entry on the same branch.
	 */
	private static List<CommitTreeRevision> determineParentRevisions(
			ArtifactoryRepositoryConnection.ArtifactoryRevision revision,
            ICommitTree commitTree) {
		List<CommitTreeRevision> parentRevisions = Collections.emptyList();
		Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(revision.getBranchName());
        if (parentRevision.isEmpty()) {
            return parentRevisions;
        }
        return Collections
                .singletonList(new CommitTreeRevision(parentRevision.get(), revision.getBranchName()));
    }

	/**
	 * Determines whether the provided revision should be inserted
	 * into/updated in the commit tree or if it should be excluded.
	 * A revision is included if one of the following holds:
	 * <ul>
	 * <li>The revision is not older than the lower timestamp boundary.</li>
	 * <li>The branch was never analyzed.</li>
	 * <li>The analysis state of the branch has not passed the revision and
	 * there is no later or equally timed processed node on its branch.</li>
	 * </ul>
	 */
	private boolean isRevisionIncluded(ArtifactoryRepositoryConnection.ArtifactoryRevision artifactoryRevision)
			throws RepositoryException {
		try {
			String branchName = artifactoryRevision.getBranchName();
			long timestamp = artifactoryRevision.getTimestamp();

			// Revisions at or after the boundary are always included, whatever the analysis state
			// is.
			if (timestamp >= lowerTimestampBoundaryForChanges) {
				return true;
			}

			AnalysisState analysisState = branchAnalysisStateIndex
					.getAnalysisState(branchName);

			if (analysisState == null) {
				return true; // branch was never analyzed
			}

			// Once the analysis has moved beyond this timestamp, it can no longer be replayed
			// without touching analyzed data.
			if (analysisState.getTimestamp() > timestamp) {
				LOGGER.debug(
						"Excluding revision {} from update because analysis state at {} has passed revision timestamp",
						artifactoryRevision, analysisState.getTimestamp());
				return false;
			}

			ArtifactoryRepositoryConnection.ArtifactoryRevision commitTreeNode =
					commitTreeLookup.getLatestProcessedNode(branchName);
			// A processed node with the same timestamp also excludes the revision, because the
			// comparison is strict.
			if (commitTreeNode == null ||
					commitTreeNode.getTimestamp() < timestamp) {
				return true; // revision will not affect already processed data
			}

			LOGGER.debug(
					"Excluding revision {} from update because later commit tree node {} is already processed",
					artifactoryRevision, commitTreeNode);
			return false;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * A small lookup class that is constructed for a read version of the
     * commit tree and precomputes all nodes into a {@link Set} for checking if a
	 * revision has already been loaded. Furthermore, it provides the latest
	 * (processed) revision per branch.
	 */
	private static class CommitTreeLookup {
        /** A set of revisions known to the commit tree */
		private final Set<ArtifactoryRepositoryConnection.ArtifactoryRevision> allRevisions;

        /**
         * Map that provides read access to the latest revision on a
		 * branch in the commit tree
         */
		private final Map<String, ArtifactoryRepositoryConnection.ArtifactoryRevision> latestRevisionByBranch =
				new HashMap<>();

		/**
         * Map that provides read access to the latest processed revision
		 * on a branch in the commit tree
         */
		private final Map<String, ArtifactoryRepositoryConnection.ArtifactoryRevision> latestProcessedRevisionByBranch =
				new HashMap<>();

		private CommitTreeLookup(ICommitTree commitTree) {
			List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
			allRevisions = new HashSet<>(allNodes.size());
			for (ICommitTreeNode node : allNodes) {
				ArtifactoryRepositoryConnection.ArtifactoryRevision revision = createArtifactoryRevisionFromNode(node);
				allRevisions.add(revision);

				updateLatestNode(revision, latestRevisionByBranch);

				if (ECommitTreeNodeState.isProcessedState(node.getState())) {
					updateLatestNode(revision, latestProcessedRevisionByBranch);
				}
			}
		}

		private static void updateLatestNode(ArtifactoryRepositoryConnection.ArtifactoryRevision revision,
											 Map<String, ArtifactoryRepositoryConnection.ArtifactoryRevision> latestNodeByBranch) {
			// The latest node is chosen by original timestamp rather than by insertion order.
			latestNodeByBranch.compute(revision.getBranchName(), (branch, currentLatestNode) -> {
				if (currentLatestNode == null) {
					return revision;
				}

				long currentOriginalTimestamp = currentLatestNode.getTimestamp();
				long originalTimestamp = revision.getTimestamp();

				// Equal timestamps on a single branch would make the latest node ambiguous.
				CCSMAssert.isTrue(currentOriginalTimestamp != originalTimestamp,
						"Unexpectedly encountered two commit tree nodes on the same branch with the same timestamp.");
				if (currentOriginalTimestamp > originalTimestamp) {
					return currentLatestNode;
				}

				return revision;
			});
		}

		private boolean contains(ArtifactoryRepositoryConnection.ArtifactoryRevision commitTreeRevision) {
			return allRevisions.contains(commitTreeRevision);
		}

		private Set<ArtifactoryRepositoryConnection.ArtifactoryRevision> getAllRevisions() {
			// The caller gets a read-only view so the lookup cannot be changed through the
			// difference set computation.
			return CollectionUtils.asUnmodifiable(allRevisions);
		}

		private ArtifactoryRepositoryConnection.ArtifactoryRevision getLatestNode(String branch) {
			return latestRevisionByBranch.get(branch);
		}

		private ArtifactoryRepositoryConnection.ArtifactoryRevision getLatestProcessedNode(String branch) {
			return latestProcessedRevisionByBranch.get(branch);
		}
	}
}
