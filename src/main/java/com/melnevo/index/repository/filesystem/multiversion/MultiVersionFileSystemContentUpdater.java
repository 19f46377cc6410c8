/*
 * Connects the multi-version file system connector to the shared content update step. The base
 * class requests a connection and its identifier, and both are delegated to the connector field
 * marked as a step parameter object.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Job that updates the content of a multi-version file system repository. */
public class MultiVersionFileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is created from the connector on each request, using this step's
		// profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
