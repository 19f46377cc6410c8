/*
 * Gives the content-updating base class repository connections and an identifier by delegating
 * both to a single GitHubRepositoryConnector configured through step parameters.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for github repository connections. */
public class GitHubContentUpdater extends RepositoryContentUpdaterBase {

	/** {@link GitHubRepositoryConnector} instance responsible for creating the connection. */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector builds the connection, and its RepositoryException reaches the caller
		// unchanged.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// This is read from the connector rather than stored here, so it matches the connector's
		// configuration.
		return connector.getConnectionIdentifier();
	}

}
