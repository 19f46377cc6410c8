/*
 * Hands the shared artifact-store content updater an S3 connector, so the inherited logic updates
 * the archive content for that bucket.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/** Updates the content in the {@link S3ArchiveIndex} */
public class S3ContentUpdater extends ArtifactStoreContentUpdaterBase<S3RepositoryConnector> {

	/**
	 * The step framework fills this connector's parameters, and getConnector returns it unchanged.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector();

	/** {@link org.solmerio.engine.index.step.IStrategyImplementation} constructor. */
	public S3ContentUpdater() {
	}

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}
}
