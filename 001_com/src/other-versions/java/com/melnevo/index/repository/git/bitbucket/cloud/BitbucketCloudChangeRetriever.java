package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Uses Git to retrieve a list of recent changes in a Bitbucket repository.
 */
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {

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
