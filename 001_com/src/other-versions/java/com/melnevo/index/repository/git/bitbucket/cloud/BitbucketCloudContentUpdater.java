package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates an existing cached copy of a BitBucket repository.
 */
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector used to connect to the Bitbucket repository. */
	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Builds the Git connection from the connector's step parameters, passing this step's
		// profiling monitor.
		return connector.createConnection(getProfilingMonitor());
	}
}
