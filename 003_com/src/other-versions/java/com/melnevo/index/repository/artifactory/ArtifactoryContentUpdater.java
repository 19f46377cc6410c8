/*
 * Content-update step for Artifactory that loads the project configuration into its connector and
 * then opens a connection with the profiling monitor. Unlike the change retriever, it does not
 * check for a foreign commit tree.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Repository content updater that reads content from Artifactory */
public class ArtifactoryContentUpdater extends RepositoryContentUpdaterBase {

	/** The {@link ArtifactoryRepositoryConnector} for the given connector. */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			// Storage failures are wrapped in a RepositoryException because this override declares
			// only that exception.
			connector.repositoryInfo
					.setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load project configuration.", e);
		}

		return connector.createConnection(getProfilingMonitor());
	}

	/**
	 * The identifier comes from the connector, just as in the change retriever.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
