/*
 * Content-update step for Azure DevOps Git. Connection creation and the connection identifier both
 * come from an embedded connector, whose settings are filled from step parameters through
 * @StepParameterObject.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

public class AzureDevOpsGitContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is created on each call, using this step's profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
