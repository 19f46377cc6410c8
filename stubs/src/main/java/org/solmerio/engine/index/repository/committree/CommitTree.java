// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.CommitTree (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The commit tree of a repository: its nodes by revision, the live branches and whether a full expansion is pending.
 * It is loaded from and persisted to a {@link CommitTreeIndex}.
 */
public class CommitTree implements ICommitTree {

	/** The nodes by revision, in the order they were added. */
	private final Map<CommitTreeRevision, CommitTreeNode> nodes = new LinkedHashMap<>();

	/** The names of the branches that still exist in the repository. */
	private final Set<String> liveBranchNames = new LinkedHashSet<>();

	/** Whether a full expansion was requested. */
	private boolean forceExpansionPending;

	/** The index the tree is persisted to. */
	private final CommitTreeIndex index;

	/** The key of the tree in the index. */
	private final String key;

	/** Creates the tree of the stored state (which may be {@code null} for an empty tree). */
	CommitTree(CommitTreeIndex index, String key, StoredState state) {
		this.index = index;
		this.key = key;
		if (state != null) {
			liveBranchNames.addAll(state.liveBranchNames);
			forceExpansionPending = state.forceExpansionPending;
			for (CommitTreeNode node : state.nodes) {
				nodes.put(node.getRevision(), node);
			}
			for (CommitTreeNode node : state.nodes) {
				linkParents(node);
			}
		}
	}

	private void linkParents(CommitTreeNode node) {
		List<CommitTreeNode> parents = new ArrayList<>();
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CommitTreeNode parent = nodes.get(parentRevision);
			if (parent != null) {
				parents.add(parent);
			}
		}
		node.setParents(parents);
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> inconsistencyHandler, CommitDescriptor injectedParent) {
		if (nodes.containsKey(revision)) {
			inconsistencyHandler.accept("Commit tree already contains " + revision);
			return;
		}
		List<CommitTreeRevision> knownParents = new ArrayList<>();
		for (CommitTreeRevision parentRevision : parentRevisions) {
			if (nodes.containsKey(parentRevision)) {
				knownParents.add(parentRevision);
			} else {
				inconsistencyHandler.accept("Parent " + parentRevision + " of " + revision + " is not in the commit tree");
			}
		}
		CommitTreeNode node = new CommitTreeNode(revision, timestamp, knownParents, injectedParent);
		nodes.put(revision, node);
		linkParents(node);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodes.containsKey(revision);
	}

	@Override
	public CommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return nodes.get(revision);
	}

	/** Returns the node of the branch whose adjusted timestamp is the given one, or {@code null}. */
	public CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp) {
		for (CommitTreeNode node : nodes.values()) {
			if (node.getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
					&& node.getAdjustedTimestamp().getAsLong() == adjustedTimestamp) {
				return node;
			}
		}
		return null;
	}

	/** Returns all nodes, skipped ones included, oldest first. */
	public List<CommitTreeNode> getAllRawNodes() {
		List<CommitTreeNode> result = new ArrayList<>(nodes.values());
		result.sort(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		return result;
	}

	@Override
	public List<CommitTreeNode> getAllNodes() {
		List<CommitTreeNode> result = getAllRawNodes();
		result.removeIf(node -> node.getState() == ECommitTreeNodeState.SKIPPED);
		return result;
	}

	@Override
	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	@Override
	public Set<String> getAllKnownBranchNames() {
		Set<String> branches = new LinkedHashSet<>();
		for (CommitTreeRevision revision : nodes.keySet()) {
			branches.add(revision.getBranchName());
		}
		return branches;
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return resolveLatestRevisionBefore(branchName, Long.MAX_VALUE);
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latest = null;
		for (CommitTreeNode node : nodes.values()) {
			if (node.getBranchName().equals(branchName) && node.getOriginalTimestamp() <= timestamp
					&& (latest == null || node.getOriginalTimestamp() >= latest.getOriginalTimestamp())) {
				latest = node;
			}
		}
		return Optional.ofNullable(latest).map(node -> node.getRevision().getRevision());
	}

	@Override
	public Collection<String> getLiveBranchNames() {
		return new ArrayList<>(liveBranchNames);
	}

	@Override
	public void setLiveBranchNames(Collection<String> liveBranchNames) {
		this.liveBranchNames.clear();
		this.liveBranchNames.addAll(liveBranchNames);
	}

	@Override
	public boolean isForceExpansionPending() {
		return forceExpansionPending;
	}

	/** Requests a full expansion of the tree, instead of continuing where the last expansion stopped. */
	public void resetLastExpandedTimestamp() {
		forceExpansionPending = true;
	}

	/**
	 * Adds the commits of the unprocessed nodes whose parents are all done to the scheduling hints and marks these
	 * nodes as scheduled; the commits of the other unprocessed nodes (with adjusted timestamps) are added to the
	 * pre-announcements.
	 */
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		for (CommitTreeNode node : getAllNodes()) {
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED) {
				continue;
			}
			boolean parentsDone = node.getParents().stream()
					.allMatch(parent -> ECommitTreeNodeState.isProcessedState(parent.getState()));
			if (parentsDone) {
				schedulingHints.add(node.getAdjustedCommitDescriptor());
				node.setScheduled();
			} else if (node.getAdjustedTimestamp().isPresent()) {
				schedulingPreAnnouncements.add(node.getAdjustedCommitDescriptor());
			}
		}
	}

	/**
	 * Writes the tree to its index; a pending full expansion counts as done from now on. An empty tree not stored yet
	 * stays unstored: it has no nodes, so the steps that read the tree's new nodes get none.
	 */
	public void persist() throws StorageException {
		forceExpansionPending = false;
		if (nodes.isEmpty() && liveBranchNames.isEmpty() && !index.isStored(key)) {
			return;
		}
		index.store(key, new StoredState(new ArrayList<>(nodes.values()), new ArrayList<>(liveBranchNames), false));
	}

	/** The persisted form of a tree. */
	static class StoredState implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The nodes. */
		private final ArrayList<CommitTreeNode> nodes;

		/** The live branch names. */
		private final ArrayList<String> liveBranchNames;

		/** Whether a full expansion is pending. */
		private final boolean forceExpansionPending;

		StoredState(ArrayList<CommitTreeNode> nodes, ArrayList<String> liveBranchNames,
				boolean forceExpansionPending) {
			this.nodes = nodes;
			this.liveBranchNames = liveBranchNames;
			this.forceExpansionPending = forceExpansionPending;
		}
	}
}
