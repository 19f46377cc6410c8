/*
 * Declares a branched, backed-up, compressed index without rollback for FindingBlacklistCommit
 * entries, which can be mounted across projects; storing and reading the commits is inherited from
 * the commit-associated upload base class, and this class only adds store-level locking.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A branch aware index which stores {@link FindingBlacklistCommit}s as a
 * staging area for blacklist updates.
 */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.CROSS_PROJECT_MOUNTABLE })
public class FindingBlacklistStagingIndex extends CommitAssociatedExternalUploadIndexBase<FindingBlacklistCommit>
		implements IMountableStorageIndex {

	/** Index name constant */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Constructor */
	public FindingBlacklistStagingIndex(IStore store) {
		// The base class keeps this store as the store field that obtainStoreLock reads below.
		super(store);
	}

	@Override
	public Lock obtainStoreLock(String suffix) {
		// Each lock comes straight from the backing store for the given suffix.
		return store.obtainLock(suffix);
	}

}
