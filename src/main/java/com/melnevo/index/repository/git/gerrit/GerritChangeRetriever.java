package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the repository changes from a Gerrit repository.
 */
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/** Creates the connection via the Gerrit repository connector. */
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector is filled through its step parameters, so this must be called only after
		// those parameters are injected.
		return connector.createConnection(getProfilingMonitor());
	}

	/** Returns the connection identifier of the connector. */
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}

}
