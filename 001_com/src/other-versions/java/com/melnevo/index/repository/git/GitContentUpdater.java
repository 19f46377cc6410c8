/*
 * Connects Git to the generic content-update step: the base class asks for a repository
 * connection, which the GitRepositoryConnector step parameter creates.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Content updater for Git repositories.
 */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes the base class's profiling monitor on to the connection it creates.
		return connector.createConnection(getProfilingMonitor());
	}

}
