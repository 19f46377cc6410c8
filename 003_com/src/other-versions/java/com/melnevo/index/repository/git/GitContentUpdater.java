/*
 * Adapts the generic content updater to Git by handing both connection creation and the connection
 * identifier to the single GitRepositoryConnector held in a field.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Extension of {@link RepositoryContentUpdaterBase} for Git repositories. */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The {@link GitRepositoryConnector} */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Forwards the profiling monitor of the base class to the connector when the connection is
		// built.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the same connector, so it matches the connection created
		// above.
		return connector.getConnectionIdentifier();
	}

}
