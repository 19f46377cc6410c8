package com.melnevo.index.external.input;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for indices that contain data about external analysis sessions.
 */
public abstract class SessionBasedIndexBase extends IndexBase {

	/**
	 * Every commit key starts with this byte, which keeps commit entries apart from other keys in
	 * the same store.
	 */
	private static final byte[] COMMIT_KEY_PREFIX = {1};

	/** Constructor. */
	protected SessionBasedIndexBase(IStore store) {
		super(store);
	}

	/** Generates the key for the data belonging to the given commit. */
	protected static byte[] commitKey(CommitDescriptor commit) {
		// The key is the prefix followed by the branch-then-timestamp form of the commit.
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commit.toBranchTimestampKey());
	}

	/** Returns, whether this index uses the given commit. */
	private boolean hasCommitData(CommitDescriptor commit) throws StorageException {
		// Any stored value under the commit key, even an empty one, counts as existing data.
		return store.get(commitKey(commit)) != null;
	}

	/**
	 * Throws an exception if this index already has data for the given commit.
	 */
	protected void ensureSessionIsUnique(CommitDescriptor commit) throws StorageException {
		if (hasCommitData(commit)) {
			// Creating a second session for a commit that already has data is refused, so one
			// commit never holds two sessions.
			throw new StorageException("Session for timestamp " + commit + " already exists!");
		}
	}

}
