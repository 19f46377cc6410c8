package com.melnevo.index.repository.git.labeling;

import org.solmerio.engine.index.shared.RepositoryException;

/** Labels the commits of a Git commit graph with the branches they belong to. */
public interface IBranchLabeler {

	/** Labels the commits with branch names. */
	void setBranchLabelsForCommits() throws RepositoryException;

	/** Returns the branch name the labeler uses for a branch name as found in the repository, e.g. in a merge message. */
	String lookupBranchName(String branchName);
}
