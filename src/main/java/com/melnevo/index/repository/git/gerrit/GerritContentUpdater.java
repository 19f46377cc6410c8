package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * The actual implementation of the content updater that will retrieve commits
 * from a Gerrit instance.
 */
public class GerritContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * The connection info.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection is built from the parameter object the step framework fills in, and it
		// reports to this step's profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected String getConnectionIdentifier() {
		// The identifier is taken from the same connector that creates the connection, so the two
		// always describe one Gerrit instance.
		return connector.getConnectionIdentifier();
	}

}
