// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryLogFileIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores which files each commit of a project changed or deleted. */
@Index(name = "repository-log-file")
public class RepositoryLogFileIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/** Stores the entries. */
	public void insertEntries(List<RepositoryLogFileEntry> entries) throws StorageException {
		for (RepositoryLogFileEntry entry : entries) {
			store.put(makeKey(entry.getCommit(), entry.getUniformPath()), StorageUtils.serialize(entry));
		}
	}

	/** Returns the entries of the commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		return getEntriesByCommitAndPath(commit, "");
	}

	/** Returns the entries of the commit whose uniform path starts with the prefix. */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit, String pathPrefix)
			throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(makeKey(commit, pathPrefix), (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the entries of all the commits. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			result.addAll(getEntriesByCommit(commit));
		}
		return result;
	}

	/** Returns the key of a path in a commit: timestamp, branch length, branch, a zero byte and the path. */
	private static byte[] makeKey(CommitDescriptor commit, String uniformPath) {
		byte[] branch = commit.getBranchName().getBytes(StandardCharsets.UTF_8);
		byte[] path = uniformPath.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Long.BYTES + Integer.BYTES + branch.length + 1 + path.length)
				.putLong(commit.getTimestamp()).putInt(branch.length).put(branch).put((byte) 0).put(path)
				.array();
	}
}
