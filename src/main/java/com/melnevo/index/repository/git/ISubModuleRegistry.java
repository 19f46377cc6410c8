package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Handles the sub-modules of a Git repository: their paths, contents and changes appear as if they were part of the
 * repository, down to the given recursion depth.
 */
public interface ISubModuleRegistry {

	/** Returns the paths of all files in the sub-modules referenced in the commit, below the base path. */
	Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException;

	/** Returns the content of the file at the path if it lies in a sub-module referenced in the commit. */
	Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) throws RepositoryException;

	/** Adds the changes of the sub-modules between the parent commit and the commit to the change set. */
	void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException;

	/** Clones or updates the sub-modules referenced in the revisions. */
	void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) throws RepositoryException;
}
