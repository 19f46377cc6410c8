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

/**
 * Base class for {@link ICommitTreeNodeAdjuster}s that skip nodes before the first code commit of their branch.
 */
public abstract class NodeSkippingAdjusterBase
		implements ICommitTreeNodeAdjuster {

	/** Maps branch names to the timestamp of their first code commit. */
	protected final Map<String, Long> branchToFirstCodeCommit;

	/**
	 * The {@link TimestampAdjustmentIndex} used for managing timestamps.
	 */
	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	private final Consumer<CommitTreeNode> skipListener;

	protected NodeSkippingAdjusterBase(Map<String, Long> branchToFirstCodeCommit,
			TimestampAdjustmentIndex timestampAdjustmentIndex, Consumer<CommitTreeNode> skipListener) {
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
		this.skipListener = skipListener;
	}

	/**
	 * Adjusts the timestamp of a given node using {@link #timestampAdjustmentIndex} and marks it as skipped if its
	 * branch has no first code commit or the node's timestamp is before the first code commit. Skipped nodes are
	 * reported to the skip listener.
	 */
	protected void adjustTimestampAndSkipIfBeforeFirstCodeCommit(CommitTreeNode node) throws StorageException {
		// The timestamp is adjusted even when the node ends up skipped.
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);

		// skip all commits older than the code history itself
		String branchName = node.getBranchName();
		// A branch missing from the map has no code yet, so all its nodes are skipped. A node
		// exactly at the first code commit is kept.
		if (!branchToFirstCodeCommit.containsKey(branchName)
				|| node.getOriginalTimestamp() < branchToFirstCodeCommit.get(branchName)) {
			node.setSkipped();
			skipListener.accept(node);
		}
	}

	/**
	 * Sorts passed nodes bottom to top for adjusting timestamps. Only unprocessed nodes whose timestamp is not before
	 * the first code commit of their branch are included.
	 * <p>
	 * In addition, all UNPROCESSED parents of the included nodes are returned, independent of the timestamp of the
	 * parent commit.
	 *
	 * @see ICommitTreeNodeAdjuster#sortNodesInAdjustmentOrder(Collection)
	 */
	protected final List<CommitTreeNode> getNodesToAdjustBottomToTop(List<CommitTreeNode> nodes) {
		// Roots are filtered by state and first code commit; parents found afterwards are not
		// filtered by timestamp.
		List<CommitTreeNode> includedNodes = getIncludedUnprocessedNodes(nodes);
		Collection<CommitTreeNode> reachableNodes = computeReachableUnprocessedParents(includedNodes);

		return ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(reachableNodes);
	}

	private List<CommitTreeNode> getIncludedUnprocessedNodes(List<CommitTreeNode> nodes) {
		List<CommitTreeNode> includedNodes = new ArrayList<>();
		/*
		 * Only unprocessed nodes on branches with a first code commit that is not after the node are included.
		 */
		for (CommitTreeNode node : nodes) {
			// Same rule as skipping: equal to the first code commit is included.
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED
					|| !branchToFirstCodeCommit.containsKey(node.getBranchName())
					|| (branchToFirstCodeCommit.get(node.getBranchName()) > node.getOriginalTimestamp())) {
				continue;
			}
			includedNodes.add(node);
		}
		return includedNodes;
	}

	private static Set<CommitTreeNode> computeReachableUnprocessedParents(List<CommitTreeNode> includedNodes) {
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Queue<CommitTreeNode> nodesToProcess = new ArrayDeque<>(includedNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode currentNode = nodesToProcess.poll();

			// Adding to seenNodes doubles as the visited check, so shared ancestors are expanded
			// only once and cycles cannot loop.
			if (currentNode.getState() != ECommitTreeNodeState.UNPROCESSED
					|| !seenNodes.add(currentNode)) {
				// Exclude processed, skipped or already seen nodes
				continue;
			}

			for (CommitTreeNode parent : currentNode.getParents()) {
				if (!seenNodes.contains(parent)) {
					nodesToProcess.add(parent);
				}
			}
		}
		// The result has no order; sortNodesInAdjustmentOrder arranges it afterwards.
		return seenNodes;
	}
}
