/*
 * Supplies the repository connection used to update a GitLab project directory's contents.
 * Creating the connection and naming it are both delegated to a GitLab connector held in a field,
 * and the step's profiling monitor is handed to the connector when connecting.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates the contents of a GitLab project directory.
 */
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor());
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
