// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.ICommitTree (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** The tree (DAG) of the revisions of a repository on its branches, as far as it was expanded. */
public interface ICommitTree {

	/** Adds a node; an inconsistency (known node, unknown parent) fails with an {@link AssertionError}. */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		addNode(revision, timestamp, parentRevisions, CCSMAssert::fail);
	}

	/**
	 * Adds a node. An inconsistency (the node is known already, a parent is unknown) is reported to the handler; an
	 * unknown parent is left out.
	 */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> inconsistencyHandler) {
		addNode(revision, timestamp, parentRevisions, inconsistencyHandler, null);
	}

	/** Returns a text listing the nodes (branch, revision and timestamp, one per line), for debug output. */
	default String getCommitTreeDump() {
		StringBuilder dump = new StringBuilder();
		for (ICommitTreeNode node : getAllNodes()) {
			dump.append(node.getRevision().getBranchName()).append(' ').append(node.getRevision().getRevision())
					.append(' ').append(node.getOriginalTimestamp()).append('\n');
		}
		return dump.toString();
	}

	/** Adds a node that also has a parent commit of another branch or store (may be {@code null}). */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> inconsistencyHandler, org.solmerio.engine.index.shared.CommitDescriptor injectedParent);

	/** Returns whether the tree has the node of the revision. */
	boolean nodeExists(CommitTreeRevision revision);

	/** Returns the node of the revision, or {@code null}. */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

	/** Returns the nodes that are not skipped, oldest first. */
	List<? extends ICommitTreeNode> getAllNodes();

	/** Returns whether the tree has no node. */
	boolean isEmpty();

	/** Returns the names of the branches that have nodes. */
	Set<String> getAllKnownBranchNames();

	/** Returns the revision of the newest node (by original timestamp) of the branch. */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/** Returns the revision of the newest node of the branch at or before the timestamp. */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp);

	/** Returns the names of the branches that still exist in the repository. */
	Collection<String> getLiveBranchNames();

	/** Sets the names of the branches that still exist in the repository. */
	void setLiveBranchNames(Collection<String> liveBranchNames);

	/** Returns whether a full expansion was requested. */
	boolean isForceExpansionPending();
}
