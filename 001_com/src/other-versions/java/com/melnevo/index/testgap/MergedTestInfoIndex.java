package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that stores for commits the origin commit of their test information. */
@Index(name = MergedTestInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class MergedTestInfoIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Index name */
	public static final String INDEX_NAME = "merged-test-info";

	/** Constructor. */
	public MergedTestInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the origin commit of the test-information for each of the given
	 * commits.
	 */
	public void setTestOriginsForCommits(PairList<CommitDescriptor, CommitDescriptor> commitToTestOrigin)
			throws StorageException {
		// Keys include the separator after the branch so the rollback prefix scan can find them;
		// values are stored without it.
		store.put(commitToTestOrigin.map(CommitDescriptor::toBranchTimestampKeyWithSeparator,
				CommitDescriptor::toBranchTimestampKey));
	}

	/**
	 * Returns origin commit of the test-information for the given commit, or
	 * null if there is none.
	 */
	public CommitDescriptor getTestOriginForCommit(CommitDescriptor key) throws StorageException {
		// The lookup must use the same key form that setTestOriginsForCommits writes.
		byte[] value = store.get(key.toBranchTimestampKeyWithSeparator());
		if (value == null) {
			return null;
		}
		return CommitDescriptor.fromBranchTimestampKey(value);
	}

	/** Returns the name of this index. */
	public String getName() {
		return MergedTestInfoIndex.INDEX_NAME;
	}

	/**
	 * Removes all entries of a branch whose commit timestamp is after the
	 * given timestamp for that branch.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		for (String branch : timestampByBranch.keySet()) {
			// Unboxing only works because every key comes from iterating the same map, so a value
			// is present unless the map holds a null.
			long timestamp = timestampByBranch.get(branch);
			// Scanning with the branch name followed by the separator keeps a branch whose name is
			// a prefix of another branch from matching it.
			store.scan(
					ByteArrayUtils.concat(StringUtils.stringToBytes(branch), CommitDescriptor.SEPARATOR),
					(key, value) -> {
						CommitDescriptor keyCommit = CommitDescriptor.fromBranchTimestampKeyWithSeparator(key);
						// Entries exactly at the given timestamp are kept; only strictly later
						// commits are removed.
						if (keyCommit.getTimestamp() > timestamp) {
							keysToDelete.add(key);
						}
					});
		}
		// Keys are collected first and removed after all scans, so the store is not modified while
		// it is being scanned.
		store.remove(keysToDelete);
	}
}
