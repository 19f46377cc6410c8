/*
 * Binds RepositoryContentUpdaterBase to SVN. The connection and its identifier both come from one
 * SVNRepositoryConnector field marked @StepParameterObject.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** SVN Updater */
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * SolmeRio repository access.
	 */
	@StepParameterObject
	private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step's profiling monitor to the connector.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// Comes from the same connector that builds the connection above.
		return connector.getConnectionIdentifier();
	}

}
