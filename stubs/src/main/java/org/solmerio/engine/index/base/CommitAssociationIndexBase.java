// Stand-in for the host engine's org.solmerio.engine.index.base.CommitAssociationIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of indexes that keep one entry per commit. The key of an entry is its commit's timestamp-branch key, so
 * the entries are in the order of time; the values are stored with Java serialization.
 *
 * @param <T>
 *            the type of the entries.
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase {

	/** Creates the index on the given store. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the entry stored for the commit, or {@code null}. */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(commit.toTimestampBranchKey());
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the entries stored for the commits, in their order, {@code null} where a commit has none. */
	public List<T> getEntries(Collection<? extends CommitDescriptor> commits) throws StorageException {
		List<T> entries = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			entries.add(getEntry(commit));
		}
		return entries;
	}

	/** Stores the entry under its commit, replacing the one stored before. */
	public void setEntry(T entry) throws StorageException {
		store.put(entry.getCommit().toTimestampBranchKey(), StorageUtils.serialize(entry));
	}

	/** Returns the commits whose entries were added or changed in the delta (of a commit association index). */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			commits.add(CommitDescriptor.fromTimestampBranchKey(key.getBytes()));
		}
		return commits;
	}
}
