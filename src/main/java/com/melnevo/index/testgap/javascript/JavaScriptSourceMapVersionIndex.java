package com.melnevo.index.testgap.javascript;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index that contains all uploaded version of JavaScript source maps with their matching timestamp. */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndex<CommitDescriptor>
		implements IProjectIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-sourcemap-versions";

	/** CreationAccess. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts the timestamp of the version. A value is expected to be inserted only once.
	 */
	public void insertVersionTimestamp(String version, CommitDescriptor newCommitDescriptor) throws StorageException {
		// A null result means the version has never been uploaded, so no warning is logged and the
		// value is simply stored.
		CommitDescriptor oldCommitDescriptor = getValue(version);
		if (oldCommitDescriptor != null && !oldCommitDescriptor.equals(newCommitDescriptor)) {
			LOGGER.warn("You uploaded new source maps for an already existing version, but the timestamps for both uploads are different (was " + oldCommitDescriptor.toString() + ", is now " + newCommitDescriptor.toString() + "). Overwriting the version's timestamp with the latest value.");
		}
		
		// The latest upload always wins; an earlier commit descriptor for the same version is
		// replaced, with only a warning as trace.
		setValue(version, newCommitDescriptor);
	}
}
