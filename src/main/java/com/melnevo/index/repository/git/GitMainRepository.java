package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitMainRepository extends GitRepositoryBase {

	public GitMainRepository(GitRepositoryConnection connection, URI repositoryPath) throws RepositoryException {
		super(connection, repositoryPath);
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Submodules are resolved recursively only when the connection enables them; otherwise a
		// registry is used that tracks none.
		if (connection.includeSubModules()) {
			return new RecursiveSubModuleRegistry(this);
		}
		return new DisabledSubModuleRegistry();
	}
	
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		// Opens a repository that already exists at the location rather than cloning it.
		return GitUtils.getExistingRepository(location);
	}

	/**
	 * A Git repository is described by the full name of its current branch.
	 */
	public String getLocationDescription() throws RepositoryException {
		try {
			// Returns the full ref name of the checked-out branch, such as "refs/heads/main".
			return repository.getFullBranch();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}
	
	@Override
	public File getLocalDirectory() {
		// The clone directory depends on whether the connection targets Gerrit and on its minimal
		// creation timestamp, so Gerrit and plain connections for the same URI resolve to separate
		// clones.
		return getLocalCloneLocation(connection.getCloneDirectory(), location,connection.isGerritConnection(), connection.getGerritMinimalCreationTimestamp());
	}
	
	/**
	 * Crawls the tree of the given commit, starting at the root path.
	 *
	 * @param commit the definition of the analyzed revision.
	 */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		// Starts the crawl at the root by passing an empty path prefix.
		return crawl(commit, "", recursionDepth);
	}
	
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(this.repository, revision);
	}
}
