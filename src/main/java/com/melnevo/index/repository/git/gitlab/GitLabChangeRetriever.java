package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Scope Repository change retriever (results in change list) for GitLab
 * repositories through the GitLab API.
 */
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Connector-based key value parameters */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The monitor is passed on so that the connection's work is counted in this step's
		// profiling.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters, so it matches the connection
		// that createRepositoryConnection builds.
		return connector.baseParameters.getConnectionIdentifier();
	}

}
