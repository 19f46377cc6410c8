/*
 * Plugs GitHub into the base repository change retriever by handing connection creation and the
 * connection identifier to one GitHubRepositoryConnector, which is annotated as a step parameter
 * object.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier and the connection both come from the same connector instance, so they
		// describe the same repository.
		return connector.baseParameters.getConnectionIdentifier();
	}

}
