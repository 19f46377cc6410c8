package com.melnevo.index.external.update;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Like {@link SkipNodesBeforeFirstCodeCommit}, this implementation skips any nodes that
 * exist before the first code commit of a branch. However, it does not simply skip
 * any commits before that point in time, but instead moves the *last* commit before
 * that point in time to directly after the first code commit.
 */
public class ReadjustLastNodeBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	public ReadjustLastNodeBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skipListener) {
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		// Nodes are handled in the order the base class returns them, bottom to top, so earlier
		// commits are adjusted before later ones.
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);
		// The set holds at most one node per branch: the latest one whose original timestamp lies
		// before that branch's first code commit.
		Set<CommitTreeNode> nodesToMoveAfterFirstCodeCommit = getNodesToMoveAfterFirstCodeCommit(nodesToAdjust);

		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			// Only that single latest pre-code node survives; it is placed one millisecond-unit
			// after the first code commit, e.g. a first code commit at 1000 gives 1001.
			if (nodesToMoveAfterFirstCodeCommit.contains(node)) {
				timestampAdjustmentIndex
						.adjustTimestamp(branchToFirstCodeCommit.get(branchName) + 1, node);
			} else {
				// Every other node goes through the ordinary skip logic, so earlier pre-code nodes
				// are still skipped.
				adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
			}
		}
	}

	/**
	 * returns the last node on each branch before the first code commit
	 */
	private Set<CommitTreeNode> getNodesToMoveAfterFirstCodeCommit(List<CommitTreeNode> nodesToAdjust) {
		Map<String, CommitTreeNode> lastNodeBeforeCodeCommitByBranch = new HashMap<>();
		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			// if the node on this branch is before the first code commit
			if (branchToFirstCodeCommit.containsKey(branchName) &&
					branchToFirstCodeCommit.get(branchName) > node.getOriginalTimestamp()) {
				// keep the latest such node per branch
				lastNodeBeforeCodeCommitByBranch.merge(branchName, node, (currentLastNode, newNode) -> {
					// On equal timestamps the node seen first is kept, so ties resolve by list
					// order.
					if (currentLastNode.getOriginalTimestamp() < newNode.getOriginalTimestamp()) {
						return newNode;
					} else {
						return currentLastNode;
					}
				});
			}
		}
		// Branches with no entry in the first-code-commit map never appear here, so their nodes
		// are never moved.
		return new HashSet<>(lastNodeBeforeCodeCommitByBranch.values());
	}

}
