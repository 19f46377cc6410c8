/*
 * Connects the indexing engine to an S3 artifact store. The base connection class receives the
 * repository info and monitor. It then calls back into this class for a client built from the
 * info's external credentials and for the store-type label "S3".
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link org.solmerio.engine.index.repository.IRepositoryConnection} implementation for S3.
 */
public class S3RepositoryConnection
		extends ArtifactStoreRepositoryConnectionBase<S3RepositoryInfo, SimpleS3Client> {

	/** Constructor. */
	protected S3RepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
									 S3RepositoryInfo repositoryInfo, IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		super(connectorBaseParameterStep, repositoryInfo, profilingMonitor);
	}

	@Override
	protected SimpleS3Client createClient(S3RepositoryInfo repositoryInfo) {
		// The credentials' uri becomes the client's base URL, and the client later derives its
		// endpoint and region from that URL.
		return new SimpleS3Client(repositoryInfo.getExternalCredentials().uri,
				repositoryInfo.getExternalCredentials().username, repositoryInfo.getExternalCredentials().password);
	}

	@Override
	protected String getArtifactStoreType() {
		return "S3";
	}
}
