/*
 * Connects Git to the generic change-retrieval step: the base class asks for a repository
 * connection, and the GitRepositoryConnector step parameter creates it.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository change retriever for Git repositories.
 */
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Hands over the base class's profiling monitor when the connection is created.
		return connector.createConnection(getProfilingMonitor());
	}

}
