/*
 * Adjusts the timestamps of commit tree nodes by handing every node, in the order the base class
 * selects, to the base class's per-node step, which also decides whether to skip it. No node is
 * moved or treated specially.
 */
package com.melnevo.index.external.update;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Skips any nodes that exist on a given branch before the first code commit of that branch.
 */
public class SkipNodesBeforeFirstCodeCommit extends NodeSkippingAdjusterBase {

	public SkipNodesBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skipListener) {
		// The base constructor takes the branch map before the index, the reverse of this
		// constructor's parameter order.
		super(branchToFirstCodeCommit, timestampAdjustmentIndex, skipListener);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> nodesToAdjust = getNodesToAdjustBottomToTop(nodes);

		for (CommitTreeNode node : nodesToAdjust) {
			adjustTimestampAndSkipIfBeforeFirstCodeCommit(node);
		}
	}

}
