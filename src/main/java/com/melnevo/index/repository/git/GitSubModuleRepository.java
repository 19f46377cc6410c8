/*
 * Sets up a Git submodule repository from its parent's connection, using the connection's clone
 * directory, Gerrit settings and credentials together with the submodule's own location, and
 * tracks nested submodules through a recursive registry.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.lib.Repository;

/** GitRepository for submodules. */
public class GitSubModuleRepository extends GitRepositoryBase {

	/**
	 * Constructor
	 */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location)
			throws RepositoryException {
		super(connection, location);
	}

	@Override
	public File getLocalDirectory() {
		return getLocalCloneLocation(connection.getCloneDirectory(), location, connection.isGerritConnection(),
				connection.getGerritMinimalCreationTimestamp());
	}

	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		// Hands this repository to the registry so that submodules nested inside it are handled
		// the same way.
		return new RecursiveSubModuleRegistry(this);
	}


	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		// Clones into the path computed by getLocalDirectory, so both places resolve the same
		// directory.
		return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
	}

}
