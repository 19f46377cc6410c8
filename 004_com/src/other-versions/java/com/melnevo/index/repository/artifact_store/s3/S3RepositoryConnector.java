/*
 * Connector entry point for S3 repositories: it holds the configured S3RepositoryInfo as a step
 * parameter object. When the base connector asks, it opens an S3RepositoryConnection from that
 * info, the base parameters and the profiling monitor.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link org.solmerio.engine.index.repository.IRepositoryConnector} for S3 repositories.
 */
public class S3RepositoryConnector extends ArtifactStoreRepositoryConnectorBase<S3RepositoryInfo> {

	/** Repository descriptor for S3. */
	@StepParameterObject
	/* package */ S3RepositoryInfo repositoryInfo = new S3RepositoryInfo();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		// Each call creates a new connection around the same repositoryInfo instance, so changes
		// to that object are seen by later connections.
		return new S3RepositoryConnection(baseParameters, repositoryInfo, profilingMonitor);
	}

	/** {@inheritDoc} */
	@Override
	protected S3RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
