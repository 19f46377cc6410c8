package com.melnevo.index.repository.artifact_store;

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
 * Handles the incremental update of the commit tree from an {@link ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions} object
 * (the "remote commit tree") to the commit tree of the Melnevo project ("local commit tree").
 * <p>
 * Basic algorithm: Walk over the remote commit tree (ordered by timestamp) and insert new revisions into the local
 * commit tree in the same order.
 * <p>
 * Special cases during the remote commit tree update that require repository rollbacks:
 * <ul>
 *     <li>Remove revision: If a revision is removed from the remote commit tree, roll the repository back to the revision before.</li>
 *     <li>Update revision: If a revision is changed, roll the repository back to that (updated) revision so that it is
 *     processed again with the latest archive content.</li>
 *     <li>Insert of revision fails: There can be cases where the remote commit tree contains a new revision has
 *     a timestamp before the current node in the local commit tree. For example, this can happen if the system clock of
 *     the build system differs from the system clock of the Melnevo server. Because we must add future revisions to
 *     the commit tree, we cannot insert the missing revision into the commit tree. To solve this issue, we roll back
 *     the repository to one revision before the newly inserted revision (which therefore is still inserted and all
 *     upcoming updates can work as expected).</li>
 * </ul>
 */
public class ArtifactStoreCommitTreeUpdater<T extends ArchiveIndexBase> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ICommitTree commitTree;

    private final CommitTreeLookup commitTreeLookup;

    private final T externalDataArchiveIndex;

    private final BranchAnalysisStateIndex branchAnalysisStateIndex;

    private final long lowerTimestampBoundaryForChanges;

    public ArtifactStoreCommitTreeUpdater(ICommitTree commitTree, T externalDataArchiveIndex,
                                          BranchAnalysisStateIndex branchAnalysisStateIndex,
                                          long lowerTimestampBoundaryForChanges) {
        this.externalDataArchiveIndex = externalDataArchiveIndex;
        this.branchAnalysisStateIndex = branchAnalysisStateIndex;
        this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
        this.commitTree = commitTree;
        commitTreeLookup = new CommitTreeLookup(commitTree);
    }

    public void updateCommitTree(ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteRevisions) throws RepositoryException {
        Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
        List<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> revisionsToAdd = new ArrayList<>();
        Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> revisions = remoteRevisions.getRevisions();
        // Local revisions absent from the remote set count as removed; their rollbacks are
        // collected before the loop so the smallest timestamp per branch wins over later requests.
        rollbackRemovedRevisions(rollbackTimestampByBranch, CollectionUtils.differenceSet(commitTreeLookup.getAllRevisions(), revisions));

        try {
            // Revisions are visited in sorted order so they are appended to the commit tree in the
            // same order as on the remote side; a later revision on a branch can then never block
            // an earlier one in this run.
            for (ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision : CollectionUtils.sort(revisions)) {
                collectUpdatesForRevision(remoteRevisions, rollbackTimestampByBranch, revisionsToAdd, revision);
            }
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }

        // Any rollback request aborts the whole update before anything is inserted, so a run
        // either rolls back or adds revisions, never both.
        if (!rollbackTimestampByBranch.isEmpty()) {
            LOGGER.debug("Requesting rollback to: {}", rollbackTimestampByBranch);
            throw new RepositoryNeedsRollbackException("Revisions have been removed updated or deleted.", rollbackTimestampByBranch);
        }
        if (revisionsToAdd.isEmpty()) {
            LOGGER.debug("No new revisions to add.");
            return;
        }
        LOGGER.debug("Inserting revisions into commit tree: {}", revisionsToAdd);
        // Insertion happens only after all archive updates succeeded, and in collection order,
        // because each new node takes the branch's latest node at that moment as its parent.
        revisionsToAdd.forEach(this::addRevisionToCommitTree);
        LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
    }


    private void addRevisionToCommitTree(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) {
        commitTree.addNode(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree));
    }

    private static ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision createExternalDataRevisionFromNode(ICommitTreeNode node) {
        CommitTreeRevision containedRevision = node.getRevision();
        return new ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision(containedRevision.getRevision(), containedRevision.getBranchName(),
                node.getOriginalTimestamp());
    }

    /**
     * Sorts a single remote revision into one of three outcomes: known revisions are checked for
     * changed archives, excluded ones are skipped, and new ones are either queued for insertion or
     * turned into a rollback when a later node already exists on their branch.
     */
    private void collectUpdatesForRevision(ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteCommitTree,
                                           Map<String, Long> rollbackTimestampByBranch,
                                           List<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> revisionsToAdd,
                                           ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) throws RepositoryException, StorageException {
        if (commitTreeLookup.contains(revision)) {
            updateRevision(remoteCommitTree, rollbackTimestampByBranch, revision);
            return;
        }

        if (!isRevisionIncluded(revision)) {
            return;
        }

        ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision latestNode = commitTreeLookup.getLatestNode(revision.getBranchName());
        // A node cannot be inserted before an existing later node, so the branch is rolled back to
        // just before this revision, leaving it to be inserted on the next run.
        if (latestNode != null && latestNode.getTimestamp() > revision.getTimestamp()) {
            // latestNode is null if the branch doesn't yet exist in the local commit tree.
            LOGGER.debug("Requesting rollback for revision {} to insert it because later commit tree node {} is present",
                    revision, latestNode);
            insertRollback(rollbackTimestampByBranch, revision);
            return;
        }

        // The archive index is updated before the revision is queued, so its archives are stored
        // by the time the node enters the commit tree.
        updateArchivesForRevision(remoteCommitTree, revision);
        revisionsToAdd.add(revision);
    }

    private void updateRevision(ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteCommitTree, Map<String, Long> rollbackTimestampByBranch, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) throws StorageException, RepositoryException {
        // Archives are updated even when the revision is excluded; only the rollback depends on
        // inclusion.
        boolean hadUpdate = updateArchivesForRevision(remoteCommitTree, revision);
        if (hadUpdate && isRevisionIncluded(revision)) {
            LOGGER.debug("Requesting rollback for revision {} because archives changed", revision);
            insertRollback(rollbackTimestampByBranch, revision);
        }
    }

    /**
     * Updates the external data archives index for the given revision.
     *
     * @return whether any archive was deleted or changed
     */
    private boolean updateArchivesForRevision(ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions remoteCommitTree,
                                              ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) throws StorageException {
        Set<String> archivePaths = remoteCommitTree.getArchivePathsForRevision(revision);
        return externalDataArchiveIndex.updateArchivesForRevision(revision, archivePaths);
    }

    private void rollbackRemovedRevisions(Map<String, Long> rollbackTimestampByBranch,
                                          Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> removedRevisions)
            throws RepositoryException {
        for (ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision removedRevision : removedRevisions) {
            if (isRevisionIncluded(removedRevision)) {
                LOGGER.debug("Rolling back for removed revision: {}", removedRevision);
                insertRollback(rollbackTimestampByBranch, removedRevision);
            }
        }
    }

    /**
     * Keeps the earliest rollback point per branch. The point lies one before the revision so the
     * revision itself is reprocessed; for example, requests at 500 and 300 leave 299 in the map.
     */
    private static void insertRollback(Map<String, Long> rollbackTimestampByBranch,
                                       ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision) {
        long knownTimestamp = rollbackTimestampByBranch.getOrDefault(revision.getBranchName(),
                Long.MAX_VALUE);
        rollbackTimestampByBranch.put(revision.getBranchName(), Math.min(knownTimestamp, revision.getTimestamp() - 1));
    }

    /**
     * Parent is the branch's currently latest node, so each branch forms a linear chain; the first
     * node of a new branch has no parent.
     */
    private static List<CommitTreeRevision> determineParentRevisions(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision, ICommitTree commitTree) {
        List<CommitTreeRevision> parentRevisions = Collections.emptyList();
        Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(revision.getBranchName());
        if (parentRevision.isEmpty()) {
            return parentRevisions;
        }

        return Collections.singletonList(
                new CommitTreeRevision(parentRevision.get(), revision.getBranchName()));
    }

    /**
     * Checks whether the given revision should be included when updating the commit tree.
     */
    private boolean isRevisionIncluded(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision artifactStoreRevision)
            throws RepositoryException {
        try {
            String branchName = artifactStoreRevision.getBranchName();
            long timestamp = artifactStoreRevision.getTimestamp();
            if (timestamp >= lowerTimestampBoundaryForChanges) {
                return true;
            }
            AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);
            if (analysisState == null) {
                return true;
            }
            if (analysisState.getTimestamp() > timestamp) {
                LOGGER.debug("Excluding revision {} from update because analysis state at {} has passed revision timestamp",
                        artifactStoreRevision, analysisState.getTimestamp());
                return false;
            }
            ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision commitTreeNode = commitTreeLookup.getLatestProcessedNode(branchName);
            if (commitTreeNode == null ||
                    // node might be null when a new branch gets added to the remote commit tree
                    commitTreeNode.getTimestamp() < timestamp) {
                return true;
            }
            LOGGER.debug("Excluding revision {} from update because later commit tree node {} is already processed",
                    artifactStoreRevision, commitTreeNode);
            return false;
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Helper class for performing lookups on the commit tree.
     */
    private static class CommitTreeLookup {

        private final Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> allRevisions;

        private final Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestRevisionByBranch = new HashMap<>();

        private final Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestProcessedRevisionByBranch = new HashMap<>();

        /**
         * Built once from the commit tree at construction; nodes added later by
         * addRevisionToCommitTree are not reflected here.
         */
        private CommitTreeLookup(ICommitTree commitTree) {
            List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
            allRevisions = new HashSet<>(allNodes.size());
            for (ICommitTreeNode node : allNodes) {
                ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision = createExternalDataRevisionFromNode(node);
                allRevisions.add(revision);
                updateLatestNode(revision, latestRevisionByBranch);
                // Only processed nodes count for the latest-processed map, which
                // isRevisionIncluded uses to skip revisions analysis has already gone past.
                if (ECommitTreeNodeState.isProcessedState(node.getState())) {
                    updateLatestNode(revision, latestProcessedRevisionByBranch);
                }
            }
        }

        /**
         * Keeps the node with the larger timestamp per branch. Equal timestamps on one branch
         * break the assertion, since they would make the latest node ambiguous.
         */
        private static void updateLatestNode(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision revision,
                                             Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestNodeByBranch) {
            latestNodeByBranch.compute(revision.getBranchName(), (branch, currentLatestNode) -> {
                if (currentLatestNode == null) {
                    return revision;
                }
                long currentOriginalTimestamp = currentLatestNode.getTimestamp();
                long originalTimestamp = revision.getTimestamp();
                CCSMAssert.isTrue(currentOriginalTimestamp != originalTimestamp,
                        "Unexpectedly encountered two commit tree nodes on the same branch with the same timestamp.");
                if (currentOriginalTimestamp > originalTimestamp) {
                    return currentLatestNode;
                }
                return revision;
            });
        }

        private boolean contains(ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision commitTreeRevision) {
            return allRevisions.contains(commitTreeRevision);
        }

        private Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> getAllRevisions() {
            return CollectionUtils.asUnmodifiable(allRevisions);
        }

        private ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision getLatestNode(String branch) {
            return latestRevisionByBranch.get(branch);
        }

        private ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision getLatestProcessedNode(String branch) {
            return latestProcessedRevisionByBranch.get(branch);
        }

    }

}
