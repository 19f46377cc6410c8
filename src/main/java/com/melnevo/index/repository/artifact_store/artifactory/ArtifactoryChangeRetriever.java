package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/**
 * SolmeRio step that fetches the changes to an Artifactory repository.
 */
public class ArtifactoryChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	/** The repo connector for this repository connection. */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/**
	 * Supplies the connector that the shared change retrieval logic works against.
	 */
	@Override
	protected ArtifactStoreRepositoryConnectorBase getConnector() {
		return connector;
	}

	@Override
	protected String getConnectorName() {
		// The name used to identify this store type inside the shared base class.
		return "Artifactory";
	}
}
