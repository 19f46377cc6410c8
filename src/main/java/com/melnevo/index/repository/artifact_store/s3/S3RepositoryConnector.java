/*
 * Creates S3RepositoryConnections from the inherited connector settings and a single
 * S3RepositoryInfo that the step framework fills with parameters.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/** Peer representing the S3 connector. */
public class S3RepositoryConnector extends ArtifactStoreRepositoryConnectorBase<S3RepositoryInfo> {

	/**
	 * The same instance is passed into each new connection and returned by getRepositoryInfo, so
	 * the connector and its connections see the same bucket settings and indexes.
	 */
	@StepParameterObject
	S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();

	@Override
	protected IRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// defaultBranchName fills the connection's defaultAlias parameter.
		return new S3RepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
				getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
				getBranchPatternSupport(), repositoryInfo, profilingMonitor);
	}

	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
