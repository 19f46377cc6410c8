/*
 * Supplies the S3 connector and its display name to the shared artifact-store change retrieval,
 * which does the actual work.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/** {@link IStrategyImplementation} for retrieving changes from a S3 Repository. */
public class S3ChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	/**
	 * The step framework fills this connector's parameters, and getConnector hands back this same
	 * instance every time.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector();

	/** {@link org.solmerio.engine.index.step.IStrategyImplementation} constructor. */
	public S3ChangeRetriever() {
	}

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}

	@Override
	protected String getConnectorName() {
		return "S3";
	}
}
