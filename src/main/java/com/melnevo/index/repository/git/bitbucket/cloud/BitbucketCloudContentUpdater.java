/*
 * Content-update step for Bitbucket Cloud. The base class drives the update, while connection
 * creation and the connection identifier come from an embedded connector populated from step
 * parameters. Each createRepositoryConnection call builds a fresh connection, which fetches a new
 * installation token.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** A content updater for Bitbucket cloud. */
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Delegates with this step's profiling monitor; a token or URL failure arrives here as
		// RepositoryException.
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectionIdentifier();
	}
}
