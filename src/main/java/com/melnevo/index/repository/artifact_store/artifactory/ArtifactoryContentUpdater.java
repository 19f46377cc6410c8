package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/**
 * SolmeRio step that updates the content read from an Artifactory repository.
 */
public class ArtifactoryContentUpdater
		extends ArtifactStoreContentUpdaterBase<ArtifactoryRepositoryConnector> {

	/** The repo connector for this repository connection. */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/**
	 * Gives the shared content updater the connector whose parameters are set on this step.
	 */
	@Override
	protected ArtifactoryRepositoryConnector getConnector() {
		return connector;
	}
}
