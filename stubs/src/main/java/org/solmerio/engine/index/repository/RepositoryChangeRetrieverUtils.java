// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Steps of change retrievers that work on a commit tree: picking the next commit and reporting the result. */
public class RepositoryChangeRetrieverUtils {

	/** Adds the new commits of a repository to a commit tree. */
	@FunctionalInterface
	public interface ICommitTreeExpander {

		/** Expands the tree; returns whether no new commits were found. */
		boolean expand(ICommitTree commitTree) throws RepositoryException;
	}

	/**
	 * Expands the tree and adjusts the timestamps of its nodes, then returns the node to process: the unprocessed one
	 * whose adjusted commit is the input commit, else the oldest unprocessed (or scheduled) node whose parents are all
	 * processed. Returns {@code null} if there is none.
	 */
	public static @Nullable CommitTreeNode extractNextCommitTreeNode(CommitTree commitTree,
			@Nullable CommitDescriptor inputCommit, ICommitTreeExpander expander, ICommitTreeNodeAdjuster adjuster)
			throws RepositoryException, StorageException {
		expander.expand(commitTree);
		adjuster.adjustTimestamps(commitTree.getAllRawNodes());
		if (inputCommit != null) {
			CommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(inputCommit.getBranchName(),
					inputCommit.getTimestamp());
			if (node != null && !ECommitTreeNodeState.isProcessedState(node.getState())) {
				return node;
			}
		}
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			if (ECommitTreeNodeState.isProcessedState(node.getState())) {
				continue;
			}
			if (node.getParents().stream().allMatch(parent -> ECommitTreeNodeState.isProcessedState(parent.getState()))) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Expands the tree again, persists it and returns the processed node's commit with its parents, the commits
	 * that became ready for processing and those that will come later.
	 */
	public static CommitDescriptor extractResultCommitAndPersist(CommitTreeNode processedNode, CommitTree commitTree,
			ICommitTreeNodeAdjuster adjuster, ICommitTreeExpander expander)
			throws RepositoryException, StorageException {
		expander.expand(commitTree);
		adjuster.adjustTimestamps(commitTree.getAllRawNodes());
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		commitTree.persist();
		List<CommitDescriptor> parents = new ArrayList<>();
		for (CommitTreeNode parent : processedNode.getParents()) {
			parents.add(parent.getAdjustedCommitDescriptor());
		}
		if (processedNode.getInjectedParent() != null) {
			parents.add(processedNode.getInjectedParent());
		}
		return new RichCommitDescriptor(processedNode.getAdjustedCommitDescriptor(), parents, schedulingHints,
				schedulingPreAnnouncements);
	}

	/**
	 * Resets the stored commit tree after a failed processing of the commit: the commit and the later commits of its
	 * branch (all commits if none is given) are unprocessed again.
	 */
	public static void resetCommitTree(@Nullable CommitDescriptor commit, CommitTreeIndex commitTreeIndex)
			throws StorageException, RepositoryNeedsRollbackException {
		CommitTree commitTree = commitTreeIndex.loadTree();
		for (CommitTreeNode node : commitTree.getAllNodes()) {
			CommitDescriptor nodeCommit = node.getAdjustedCommitDescriptor();
			if (commit == null || (nodeCommit.getBranchName().equals(commit.getBranchName())
					&& nodeCommit.getTimestamp() >= commit.getTimestamp())) {
				node.setUnprocessed();
			}
		}
		commitTree.persist();
	}
}
