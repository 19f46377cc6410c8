// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for steps that update the index with the content of repository commits. */
public class RepositoryContentUpdaterUtils {

	/**
	 * Returns the nodes on the first-parent chain before the node that must be processed together with it: those up to
	 * (excluding) the commit's first parent or the first node whose commit is already in the commit descriptor index.
	 * The nodes are returned newest first; skipped nodes only if {@code includeSkippedNodes}.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(ParentedCommitDescriptor commit,
			ICommitTreeNode node, BranchRenamingCommitTreeFacade commitTree,
			CommitDescriptorIndex commitDescriptorIndex, boolean includeSkippedNodes) throws StorageException {
		CommitDescriptor firstParent = commit.getFirstParentCommit();
		List<ICommitTreeNode> additionalNodes = new ArrayList<>();
		ICommitTreeNode currentNode = node;
		while (!currentNode.getParentRevisions().isEmpty()) {
			ICommitTreeNode parentNode = commitTree.getNodeByRevision(currentNode.getParentRevisions().get(0));
			if (parentNode == null) {
				break;
			}
			CommitDescriptor parentCommit = new CommitDescriptor(parentNode.getRevision().getBranchName(),
					parentNode.getAdjustedTimestamp().orElse(parentNode.getOriginalTimestamp()));
			if (parentCommit.equals(firstParent) || commitDescriptorIndex.getCommit(parentCommit) != null) {
				break;
			}
			if (includeSkippedNodes || parentNode.getState() != ECommitTreeNodeState.SKIPPED) {
				additionalNodes.add(parentNode);
			}
			currentNode = parentNode;
		}
		return additionalNodes;
	}
}
