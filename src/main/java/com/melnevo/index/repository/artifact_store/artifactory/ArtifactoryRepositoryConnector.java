/*
 * Holds the step parameters for an Artifactory connection. Its repository info is filled in as a
 * step parameter object. initializeConnection combines that info with the connection settings kept
 * by the base class into a new ArtifactoryRepositoryConnection, and getRepositoryInfo returns the
 * same instance.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository connector to an Artifactory repository.
 */
public class ArtifactoryRepositoryConnector extends ArtifactStoreRepositoryConnectorBase<ArtifactoryRepositoryInfo> {

	/** The repository info for this connection. */
	@StepParameterObject
	ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	@Override
	protected IRepositoryConnection initializeConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		// The info object is passed as is, not copied, so a default context path that the
		// connection's createClient writes into it is also visible here afterwards.
		return new ArtifactoryRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
				getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
				getBranchPatternSupport(), repositoryInfo, profilingMonitor);
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
}
