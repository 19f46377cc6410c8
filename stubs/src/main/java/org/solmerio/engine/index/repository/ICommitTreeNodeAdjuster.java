// Stand-in for the host engine's org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.StorageException;

/** Adjusts the timestamps of commit tree nodes (and may skip nodes) before they are processed. */
public interface ICommitTreeNodeAdjuster {

	/** Adjusts the timestamps of the nodes that need it. */
	void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException;

	/**
	 * Returns the nodes in an order in which each node comes after those of its parents that are in the collection;
	 * among the nodes ready at a time, the oldest (by original timestamp) comes first.
	 */
	static List<CommitTreeNode> sortNodesInAdjustmentOrder(Collection<CommitTreeNode> nodes) {
		List<CommitTreeNode> remaining = new ArrayList<>(nodes);
		remaining.sort(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		Set<CommitTreeNode> pending = new HashSet<>(nodes);
		List<CommitTreeNode> sorted = new ArrayList<>(nodes.size());
		while (!remaining.isEmpty()) {
			CommitTreeNode next = remaining.stream()
					.filter(node -> node.getParents().stream().noneMatch(pending::contains)).findFirst()
					// a cycle can not be resolved; the oldest node is taken to go on
					.orElse(remaining.get(0));
			remaining.remove(next);
			pending.remove(next);
			sorted.add(next);
		}
		return sorted;
	}
}
