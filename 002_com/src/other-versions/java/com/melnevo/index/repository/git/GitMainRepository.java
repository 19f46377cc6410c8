package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * {@link GitRepositoryBase} subclass that operates on main git repositories
 * instead of sub modules.
 */
public class GitMainRepository extends GitRepositoryBase {

	/** Constructor */
	public GitMainRepository(GitRepositoryConnection connection, URI repositoryPath) throws RepositoryException {
		super(connection, repositoryPath);
	}

	/** {@inheritDoc} */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Submodules are walked recursively only when the parameters request it. Otherwise a
		// registry that ignores them is used.
		if (connection.gitParameters.isIncludeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}
		return new DisabledSubModuleRegistry();
	}

	/** Sets up a {@link Repository} instance for a local git repository. */
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		// The location must already hold a local git repository. Nothing is cloned here.
		return GitUtils.getExistingLocalRepository(new File(location));
	}

	/** Returns the full name of the currently checked out branch. */
	public String getLocationDescription() throws RepositoryException {
		try {
			// Returns a full ref name such as "refs/heads/main". On a detached HEAD this is the
			// commit id instead.
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public File getLocalDirectory() {
		return getLocalCloneLocation(connection.getCloneDirectory(), location,
				connection.isGerritConnection(), connection.getGerritMinimalCreationTimestamp());
	}

	/** Descends into previous commits and returns paths of the crawled commits. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		// The main repository is the root of the crawl, so its path prefix is empty.
		return crawl(commit, "", recursionDepth);
	}

	/**
	 * Converts revision to timestamp. The {@link Optional} is empty if the timestamp
	 * could not be extracted.
	 */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		// Unknown or unresolvable revisions yield an empty Optional, not an exception.
		return GitUtils.getTimestampFromRevision(repository, revision);
	}
}
