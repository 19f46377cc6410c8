package com.melnevo.index.testgap.dotnet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Maps from a version number to a commit descriptor */
@Index(name = DotNetVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class DotNetVersionIndex extends SerializationBasedValueIndex<CommitDescriptor> implements IProjectIndex {

	/** Name of the index in the project scope */
	public static final String INDEX_NAME = "dot-net-program-versions";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Similar to setValue, but keeps an already stored, differing commit and logs a
	 * warning in that case. Returns the commit that is stored for the version.
	 */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor newCommit)
			throws StorageException {
		// A version seen for the first time has no stored commit, so the new one is stored and
		// returned.
		CommitDescriptor oldCommit = getValue(version);
		// An equal commit falls through and is written again, which leaves the stored value
		// unchanged.
		if (oldCommit != null && !oldCommit.equals(newCommit)) {
			LOGGER.warn("You uploaded new symbol files for an already existing version, but the "
					+ "timestamps for both uploads are different (was " + oldCommit + ", is now " + newCommit
					+ "). Using the timestamp from the first upload and merging the mappings " + "from both uploads.");
			// The first upload wins: the stored commit is returned and never overwritten, so
			// callers should use the returned commit rather than the one passed in.
			return oldCommit;
		}
		setValue(version, newCommit);
		return newCommit;
	}
}
