package com.melnevo.index.external.update;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Adjusting commit tree nodes for external uploads by adjusting their timestamps via the
 * {@link TimestampAdjustmentIndex}, and skipping nodes before the first code commit of their branch.
 */
public abstract class NodeSkippingAdjusterBase implements ICommitTreeNodeAdjuster {

	/** Stores for each branch name the timestamp of the first code commit. */
	protected final Map<String, Long> branchToFirstCodeCommit;

	/** See {@link TimestampAdjustmentIndex}. */
	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Called whenever a node is skipped. */
	private final Consumer<CommitTreeNode> skipListener;

	/** Only for use within subclasses */
	protected NodeSkippingAdjusterBase(Map<String, Long> branchToFirstCodeCommit,
									   TimestampAdjustmentIndex timestampAdjustmentIndex,
									   Consumer<CommitTreeNode> skipListener) {
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
		this.skipListener = skipListener;
	}

	/**
	 * Assigns the adjusted timestamp and skips the node if no code commit has been encountered on its branch yet, or
	 * if it is older than the first code commit of its branch.
	 */
	protected void adjustTimestampAndSkipIfBeforeFirstCodeCommit(CommitTreeNode node) throws StorageException {
		// Parents must be processed first because the adjusted timestamp may depend on theirs;
		// adjustment runs bottom to top.
		CCSMAssert.isFalse(node.hasUnprocessedParents(),
				() -> "Can't adjust or skip node with unprocessed parents: " + node);

		// The timestamp is adjusted even for nodes skipped below, so skipped nodes still carry a
		// consistent time.
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);

		String branchName = node.getBranchName();
		// A branch with no code commit yet skips every node; a node strictly older than the first
		// code commit is skipped, while an equal timestamp is kept.
		if (!branchToFirstCodeCommit.containsKey(branchName)
				|| node.getOriginalTimestamp() < branchToFirstCodeCommit.get(branchName)) {
			node.setSkipped();
			skipListener.accept(node);
		}
	}

	/** Get the subset of nodes that need to be adjusted and sort them in adjustment order. */
	protected final List<CommitTreeNode> getNodesToAdjustBottomToTop(List<CommitTreeNode> nodes) {
		List<CommitTreeNode> includedNodes = getIncludedUnprocessedNodes(nodes);

		Collection<CommitTreeNode> reachableNodes = computeReachableUnprocessedParents(includedNodes);

		return ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(reachableNodes);
	}

	/**
	 * Returns all unprocessed nodes on branches that have a first code commit.
	 */
	private List<CommitTreeNode> getIncludedUnprocessedNodes(List<CommitTreeNode> nodes) {
		List<CommitTreeNode> includedNodes = new ArrayList<>();

		for (CommitTreeNode node : nodes) {
			// Only unprocessed nodes on branches with a known first code commit seed the
			// traversal.
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED
					|| !branchToFirstCodeCommit.containsKey(node.getBranchName())) {
				continue;
			}

			includedNodes.add(node);
		}

		return includedNodes;
	}

	/**
	 * Collect all reachable unprocessed nodes from the given nodes by traversing parent pointers.
	 */
	private static Set<CommitTreeNode> computeReachableUnprocessedParents(List<CommitTreeNode> includedNodes) {
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Queue<CommitTreeNode> nodesToProcess = new ArrayDeque<>(includedNodes);

		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode currentNode = nodesToProcess.poll();
			// Processed or skipped ancestors stop the walk, so only the unprocessed frontier is
			// collected.
			if (currentNode.getState() != ECommitTreeNodeState.UNPROCESSED) {
				continue;
			}
			// Adding to the set doubles as the visited check, so nodes reached through several
			// children are expanded once.
			boolean elementWasntPresent = seenNodes.add(currentNode);
			if (!elementWasntPresent) {
				continue;
			}
			for (CommitTreeNode parent : currentNode.getParents()) {
				// This pre-check only trims the queue; the set check above still guards against
				// duplicates.
				if (!seenNodes.contains(parent)) {
					nodesToProcess.add(parent);
				}
			}
		}
		return seenNodes;
	}
}
