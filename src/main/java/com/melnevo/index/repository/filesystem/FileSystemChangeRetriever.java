/*
 * Gives the base change retriever its repository connection and identifier, both taken from a file
 * system connector whose settings are filled as step parameters.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;

/** Job that calculates the commit tree and changes of a file system repository. */
public class FileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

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
		// Uses the connector's own identifier, so this job and the content updater report the same
		// identifier for the same settings.
		return connector.getConnectionIdentifier();
	}
}
