/*
 * Per-connector cache of resolved commits for S3 connectors; all of its behaviour comes from the
 * shared base class.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The real name is given when the index is created: the descriptor uses
 * "<repositoryIdentifier>-s3-commit-resolution-cache", e.g. "docs-s3-commit-resolution-cache".
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class S3CommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	public static final String BASE_NAME = "s3-commit-resolution-cache";

	public S3CommitResolutionCacheIndex(IStore store) {
		super(store);
	}
}
