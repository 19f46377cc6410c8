/*
 * Gives the change-retrieval base class its repository connections and connection identifier, both
 * taken from one GitHubRepositoryConnector whose settings are filled in as step parameters.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for GitHub repository connections. */
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/** {@link GitHubRepositoryConnector} instance responsible for creating the connection. */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The base class's profiling monitor goes to the connector, and any RepositoryException
		// from building the connection passes through unchanged.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// This uses the same connector instance that builds connections.
		return connector.getConnectionIdentifier();
	}

}
