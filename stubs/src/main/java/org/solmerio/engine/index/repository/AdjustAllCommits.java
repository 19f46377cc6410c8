// Stand-in for the host engine's org.solmerio.engine.index.repository.AdjustAllCommits (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/** Adjusts the timestamps of all nodes that are not adjusted yet, parents first. */
public class AdjustAllCommits implements ICommitTreeNodeAdjuster {

	/** Keeps the adjusted timestamps unique per branch. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Creates the adjuster. */
	public AdjustAllCommits(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> unadjusted = new ArrayList<>();
		for (CommitTreeNode node : nodes) {
			if (node.getAdjustedTimestamp().isEmpty()) {
				unadjusted.add(node);
			}
		}
		for (CommitTreeNode node : ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(unadjusted)) {
			timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
		}
	}
}
