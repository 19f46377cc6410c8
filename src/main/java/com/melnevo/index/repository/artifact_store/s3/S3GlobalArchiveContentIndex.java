/*
 * Global index linking S3 commits to archive contents, kept under one fixed name rather than one
 * name per connector.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Because the name is a constant, the maintenance trigger can open this index with openGlobalIndex
 * and list it among its write stores.
 */
@Index(name = S3GlobalArchiveContentIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class S3GlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	public static final String INDEX_NAME = "s3-global-archive-content";

	public S3GlobalArchiveContentIndex(IStore store) {
		super(store);
	}
}
