// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import org.solmerio.engine.core.pattern.StringTransformation;

/**
 * Gives access to the nodes of a commit tree whose branches are named differently from the branches asked for: the
 * branch names asked for are rewritten with a transformation before the lookup.
 */
public class BranchRenamingCommitTreeFacade {

	/** The tree. */
	private final CommitTree commitTree;

	/** The transformation from the branch names asked for to those of the tree. */
	private final StringTransformation branchTransformation;

	/** Creates the facade on the tree (loaded from the index) with the branch name transformation. */
	public BranchRenamingCommitTreeFacade(CommitTree commitTree, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) {
		this.commitTree = commitTree;
		this.branchTransformation = branchTransformation;
	}

	/** Returns the node of the revision (its branch name transformed), or {@code null}. */
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return commitTree.getNodeByRevision(new CommitTreeRevision(revision.getRevision(),
				branchTransformation.apply(revision.getBranchName())));
	}
}
