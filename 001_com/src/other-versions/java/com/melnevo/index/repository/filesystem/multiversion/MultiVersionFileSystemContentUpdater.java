/*
 * Content-update step for multi-version file system repositories. It holds its own connector,
 * configured through step parameters, and gets every repository connection from it with this
 * step's profiling monitor.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link RepositoryContentUpdaterBase} for retrieving content in multi-version file systems.
 */
public class MultiVersionFileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector definition. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Delegates to the connector, which constructs a fresh connection on every call.
		return connector.createConnection(getProfilingMonitor());
	}
}
