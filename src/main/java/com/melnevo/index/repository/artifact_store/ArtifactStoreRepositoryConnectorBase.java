package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for connectors to Artifact Storage systems like Azure Blob Storage or Simple Storage Service (S3).
 */
public abstract class ArtifactStoreRepositoryConnectorBase<T extends ArtifactStoreRepositoryInfoBase> extends
		AccountBasedRepositoryConnectorBase {

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// The repository info must be completed with credentials, path suffix and credentials
		// index before the connection is built, because the connection constructor uses it, for
		// example to create the timestamp resolver.
		getRepositoryInfo().completeInfo(getExternalCredentials(), pathSuffix, externalCredentialsIndex);

		return initializeConnection(profilingMonitor);
	}

	/**
	 * Creates a {@link IRepositoryConnection} compatible with the given {@link ArtifactStoreRepositoryInfoBase}.
	 */
	protected abstract IRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor) throws RepositoryException;

	/**
	 * Returns the {@link ArtifactStoreRepositoryInfoBase} for the given {@link ArtifactStoreRepositoryConnectorBase}.
	 */
	protected abstract T getRepositoryInfo();

}
