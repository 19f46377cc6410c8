/*
 * Binds RepositoryContentUpdaterBase to TFS. The connection and its identifier both come from one
 * TfsRepositoryConnector field marked @StepParameterObject.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A content updater for TFS.
 */
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * SolmeRio repository access.
	 */
	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Unlike TfsChangeRetriever, this step does not intercept StackOverflowError.
		return connector.createConnection(getProfilingMonitor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getConnectionIdentifier() {
		// Comes from the same connector that creates the connection above.
		return connector.getConnectionIdentifier();
	}
}
