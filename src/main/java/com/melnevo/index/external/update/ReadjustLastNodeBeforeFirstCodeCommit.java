/*
 * Adjusts commit-tree node timestamps bottom to top using the base class helpers, passing over
 * nodes whose parents are not yet processed. For each branch with a known first code commit, the
 * node with the latest original timestamp still earlier than that commit is moved to just after
 * it. All other nodes go through the base rule, which adjusts a node or skips it if it lies before
 * the first code commit.
 */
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
 * Integrator from original timestamps to new timestamps.
 *
 * Only the last node on each branch prior to the branch's first code commit is adjusted to start immediately
 * after the branch's first code commit.
 */
public class ReadjustLastNodeBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	public ReadjustLastNodeBeforeFirstCodeCommit(
			TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit,
			Consumer<CommitTreeNode> skipListener) {
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);
		Set<CommitTreeNode> nodesToMoveAfterFirstCodeCommit = getNodesToMoveAfterFirstCodeCommit(nodesToAdjust);

		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			// Nodes with unprocessed parents are neither moved nor adjusted in this pass.
			if (node.hasUnprocessedParents()) {
				continue;
			}
			if (nodesToMoveAfterFirstCodeCommit.contains(node)) {
				// Example: with the branch's first code commit at 1000, the chosen node gets
				// timestamp 1001 instead of being skipped.
				timestampAdjustmentIndex.adjustTimestamp(branchToFirstCodeCommit.get(branchName) + 1, node);
			} else {
				adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
			}
		}
	}

	private Set<CommitTreeNode> getNodesToMoveAfterFirstCodeCommit(List<CommitTreeNode> nodesToAdjust) {
		Map<String, CommitTreeNode> lastNodeBeforeCodeCommitByBranch = new HashMap<>();
		for (CommitTreeNode node : nodesToAdjust) {
			String branchName = node.getBranchName();
			if (branchToFirstCodeCommit.containsKey(branchName)
					&& branchToFirstCodeCommit.get(branchName) > node.getOriginalTimestamp()) {
				// Keeps the node with the later original timestamp; on a tie, the node seen first
				// is kept.
				lastNodeBeforeCodeCommitByBranch.merge(branchName, node, (currentLastNode, newNode) -> {
					if (currentLastNode.getOriginalTimestamp() < newNode.getOriginalTimestamp()) {
						return newNode;
					} else {
						return currentLastNode;
					}
				});
			}
		}

		return new HashSet<>(lastNodeBeforeCodeCommitByBranch.values());
	}

}
