/*
 * Global Artifactory archive content index with a fixed name, stored compressed and without
 * rollback. All of its behaviour comes from the base class; the maintenance trigger opens it by
 * class and adds its name to its write stores.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = ArtifactoryGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ArtifactoryGlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	public static final String INDEX_NAME = "artifactory-global-archive-content";

	public ArtifactoryGlobalArchiveContentIndex(IStore storage) {
		super(storage);
	}

}
