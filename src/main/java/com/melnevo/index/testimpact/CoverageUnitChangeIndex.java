package com.melnevo.index.testimpact;

import java.util.Optional;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index storing the coverage that changed in a specific revision.
 */
@Index(name = CoverageUnitChangeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED })
public class CoverageUnitChangeIndex extends CommitAssociationIndexBase<CoverageUnitChangeEntry>
		implements IProjectIndex {

	/** persisted index name */
	public static final String INDEX_NAME = "testwise-coverage-changes";

	/** Creates a new index (used by the framework only). */
	public CoverageUnitChangeIndex(IStore store) {
		super(store);
	}

	/** Returns an existing entry for the commit (with ID) or creates a new one */
	public CoverageUnitChangeEntry getExistingOrEmptyEntry(CommitDescriptor commit) throws StorageException {
		// A missing entry yields a fresh empty entry for the commit, which is not stored until the
		// caller calls setEntry.
		return Optional.ofNullable(getEntry(commit)).orElseGet(() -> {
			return new CoverageUnitChangeEntry(commit);
		});
	}

}
