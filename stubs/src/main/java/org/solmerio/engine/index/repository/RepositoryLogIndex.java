// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the log entry of each commit of a project, keyed by timestamp and branch. */
@Index(name = "repository-log")
public class RepositoryLogIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entry under its commit. */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		store.put(makeKey(entry.getCommit()), StorageUtils.serialize(entry));
	}

	/** Returns the entry of the commit, or {@code null}. */
	public RepositoryLogEntry getEntry(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(makeKey(commit)));
	}

	/** Returns the entries of the commits, {@code null} where a commit has none. */
	public List<RepositoryLogEntry> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(makeKey(commit));
		}
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** Returns the entries of all branches with a timestamp from start to end (both inclusive), in time order. */
	public List<RepositoryLogEntry> getEntries(long startTimestamp, long endTimestamp) throws StorageException {
		byte[] begin = ByteBuffer.allocate(Long.BYTES).putLong(startTimestamp).array();
		byte[] end = endTimestamp == Long.MAX_VALUE ? null
				: ByteBuffer.allocate(Long.BYTES).putLong(endTimestamp + 1).array();
		List<byte[]> values = new ArrayList<>();
		store.scan(begin, end, (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the key of a commit: timestamp first, so that keys sort by time. */
	private static byte[] makeKey(CommitDescriptor commit) {
		return new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()).toTimestampBranchKey();
	}
}
