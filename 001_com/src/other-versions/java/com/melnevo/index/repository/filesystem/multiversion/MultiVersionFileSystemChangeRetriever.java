/*
 * Change-retrieval step for multi-version file system repositories. Its connector is filled in
 * from step parameters, and each request for a repository connection goes to that connector along
 * with this step's profiling monitor.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link RepositoryChangeRetrieverBase} for retrieving changes from multi-version file system repositories.
 */
public class MultiVersionFileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Connector definition. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection, which scans the revision subdirectories again.
		return connector.createConnection(getProfilingMonitor());
	}
}
