package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Git content updater.
 * 
 * @see org.solmerio.engine.index.repository.RepositoryContentUpdaterBase
 */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** Configuration of Git repository. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	/** Creates the connection to the Git repository. */
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector is populated through the step parameter object, so the connection reflects
		// whatever parameters were configured for this step.
		return connector.createConnection(getProfilingMonitor());
	}

	/** Returns the identifier of the repository connection. */
	protected String getConnectionIdentifier() {
		// Reads the identifier straight from the connector's base parameters, so it always matches
		// the configuration used by createRepositoryConnection.
		return connector.baseParameters.getConnectionIdentifier();
	}

}
