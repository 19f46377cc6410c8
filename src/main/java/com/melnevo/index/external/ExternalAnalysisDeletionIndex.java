package com.melnevo.index.external;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index which stores what external uploads have been deleted at what time.
 */
@Index(name = ExternalAnalysisDeletionIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisDeletionIndex extends LongIndex implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "external-analysis-deletions";

	/** Constructor */
	public ExternalAnalysisDeletionIndex(IStore store) {
		super(store);
	}

	/** Add a {@link CommitDescriptor} whose messages have been deleted by its age. */
	public void addCommit(CommitDescriptor commit) throws StorageException {
		// The key is the commit's string form, so adding the same commit again overwrites its time
		// with the current wall-clock milliseconds.
		setValue(commit.toString(), System.currentTimeMillis());
	}

	/** Returns all commit descriptors for which messages are deleted by its age. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		// Keys are parsed back with fromStringRepresentation, which must accept what toString
		// produced in addCommit.
		return CollectionUtils.mapToSet(getAllKeys(), CommitDescriptor::fromStringRepresentation);
	}

	/**
	 * Get the unix time in ms this {@link CommitDescriptor} was marked as to be deleted.
	 */
	public long getDeletionTimeForCommit(CommitDescriptor commit) throws StorageException {
		// The cast is unboxed to long, so a commit without a stored time fails here instead of
		// returning a default.
		return (Long) getValue(commit.toString());
	}

	/** Remove the given commit descriptors from this set, i.e. reset their deletion date. */
	public void removeCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// Keys are removed by the same toString form used in addCommit.
		store.removeWithStrings(CollectionUtils.map(commits, CommitDescriptor::toString));
	}
}
