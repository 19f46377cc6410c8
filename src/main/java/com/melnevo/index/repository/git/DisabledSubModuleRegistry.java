package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.repository.RepositoryChangeSet;

/** The sub-module registry of a repository whose sub-modules are not analyzed: it knows no sub-modules. */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

	/**
	 * Returns an empty set, so the caller's crawl result holds only the paths of the repository
	 * itself.
	 */
	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) {
		return Collections.emptySet();
	}

	/**
	 * Returns empty, so a path that is not found in the repository itself is reported as missing.
	 */
	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) {
		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) {
		// no sub-modules, no changes
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) {
		// no sub-modules to synchronize
	}
}
