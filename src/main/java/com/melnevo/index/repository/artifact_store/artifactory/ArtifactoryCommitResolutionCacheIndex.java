package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Dynamically-named index for resolution of commit ids to Melnevo revisions. */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ArtifactoryCommitResolutionCacheIndex extends ArtifactStoreCommitResolutionCacheIndexBase {

	/** Default name for this index for dynamic renaming upon project creation. */
	public static final String BASE_NAME = "artifactory-commit-resolution-cache";

	/**
	 * Constructor.
	 *
	 * @param storage
	 *            the store to use for accessing the index.
	 */
	public ArtifactoryCommitResolutionCacheIndex(IStore storage) {
		// The actual name is assigned at project creation from the repository identifier plus the
		// base name.
		super(storage);
	}

}
