package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A branch aware index which stores {@link PreCommitUploadCommit}s as a staging area for pre-commit uploads. */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class PreCommitUploadStagingIndex extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> {

	/** Index name constant */
	public static final String INDEX_NAME = "precommit-upload-staging";

	/** Constructor */
	public PreCommitUploadStagingIndex(IStore store) {
		// The index is stored per branch, so each branch holds its own staged uploads.
		super(store);
	}
}
