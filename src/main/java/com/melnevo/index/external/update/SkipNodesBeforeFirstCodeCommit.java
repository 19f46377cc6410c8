package com.melnevo.index.external.update;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Nodes on a branch where a code change already took place are only added to the index if their timestamp is at or
 * after the first code commit of that branch. Otherwise they are skipped.
 */
public class SkipNodesBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	public SkipNodesBeforeFirstCodeCommit(
			TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skipListener) {
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes)
			throws StorageException {
		// Nodes are handled in the bottom-to-top order returned here, so each decision follows
		// those for nodes earlier in that order.
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);

		for (CommitTreeNode node : nodesToAdjust) {
			// Nodes with parents not yet processed are neither adjusted nor skipped in this pass.
			if (!node.hasUnprocessedParents()) {
				adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
			}
		}
	}

}
