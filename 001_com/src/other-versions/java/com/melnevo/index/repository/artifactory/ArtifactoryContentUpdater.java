package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A content updater for an Artifactory instance. Extracts the content
 * using the properties retrieved during change retrieval.
 */
public class ArtifactoryContentUpdater
			extends RepositoryContentUpdaterBase {

	/** The repository connector */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector =
			new ArtifactoryRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// Shares its connector settings with the change retriever, so both read the same
		// repository.
		return connector.createConnection(getProfilingMonitor());
	}

}
