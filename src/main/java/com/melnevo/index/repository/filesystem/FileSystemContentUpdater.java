/*
 * Gives the base content updater its repository connection and identifier, both taken from a file
 * system connector whose settings are filled as step parameters.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;

/** Job that updates the content of a file system repository. */
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector */
	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Hands the base class's profiling monitor to the connector when the connection is
		// created.
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		// Uses the connector's own identifier, so it matches the change retriever's identifier for
		// the same settings.
		return connector.getConnectionIdentifier();
	}
}
