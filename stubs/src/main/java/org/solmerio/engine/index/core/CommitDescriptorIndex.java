// Stand-in for the host engine's org.solmerio.engine.index.core.CommitDescriptorIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps the commits of a project with their parents, and the name of the default branch. A commit is stored under its
 * branch-timestamp key, so the commits of a branch are in the order of time.
 */
@Index(name = CommitDescriptorIndex.INDEX_NAME)
public class CommitDescriptorIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "commit-descriptors";

	/** Prefix of the keys of the commits. */
	private static final byte[] COMMIT_PREFIX = { 'c' };

	/** Key of the default branch name. */
	private static final byte[] DEFAULT_BRANCH_KEY = { 'd' };

	/** Creates the index on the given store. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Stores the commit (with its parents). */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		store.put(commitKey(commit), StorageUtils.serialize(commit));
	}

	/** Returns the stored commit (with its parents), or {@code null}. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commitKey(commit)));
	}

	/** Returns the stored commits (with their parents), {@code null} where one is not stored. */
	public List<ParentedCommitDescriptor> getCommits(List<? extends CommitDescriptor> commits) throws StorageException {
		return StorageUtils.deserializeValues(store.get(CollectionUtils.map(commits, CommitDescriptorIndex::commitKey)));
	}

	/** Returns all commits of the branch, oldest first. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		store.scan(branchPrefix(branchName), (key, value) -> commits.add(deserialize(value)));
		return commits;
	}

	/** Returns the latest commit of the branch. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(commits.get(commits.size() - 1));
	}

	/** Returns the commits of the branch of the two commits between their timestamps (inclusive), oldest first. */
	public List<CommitDescriptor> getAllCommitsOnBranchBetweenInclusive(CommitDescriptor from, CommitDescriptor to)
			throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : getCommitsForBranch(from.getBranchName())) {
			if (commit.getTimestamp() >= from.getTimestamp() && commit.getTimestamp() <= to.getTimestamp()) {
				commits.add(new CommitDescriptor(commit));
			}
		}
		return commits;
	}

	/**
	 * Returns the latest stored commit of the commit's branch at or before the commit's timestamp, and not before the
	 * given minimal timestamp.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		CommitDescriptor result = null;
		for (ParentedCommitDescriptor stored : getCommitsForBranch(commit.getBranchName())) {
			if (stored.getTimestamp() > commit.getTimestamp()) {
				break;
			}
			if (stored.getTimestamp() >= minTimestamp) {
				result = new CommitDescriptor(stored);
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * Returns the commit and all its stored ancestors (following all parents) not older than the minimal timestamp,
	 * youngest first.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		List<ParentedCommitDescriptor> history = new ArrayList<>();
		Set<CommitDescriptor> seen = new HashSet<>();
		Deque<CommitDescriptor> toVisit = new ArrayDeque<>(List.of(commit));
		while (!toVisit.isEmpty()) {
			CommitDescriptor next = toVisit.pop();
			if (next.getTimestamp() < minTimestamp || !seen.add(new CommitDescriptor(next))) {
				continue;
			}
			ParentedCommitDescriptor stored = getCommit(next);
			if (stored != null) {
				history.add(stored);
				toVisit.addAll(stored.getParentCommits());
			}
		}
		history.sort(Comparator.comparing(CommitDescriptor::getTimestamp).reversed());
		return history;
	}

	/** Returns the commit and its first-parent ancestors not older than the minimal timestamp, youngest first. */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		List<CommitDescriptor> history = new ArrayList<>();
		CommitDescriptor next = commit;
		while (next != null && next.getTimestamp() >= minTimestamp) {
			ParentedCommitDescriptor stored = getCommit(next);
			if (stored == null) {
				break;
			}
			history.add(new CommitDescriptor(stored));
			next = stored.getFirstParentCommit();
		}
		return history;
	}

	/** Returns the name of the default branch, or {@code null} if none is set. */
	public String getDefaultBranchName() throws StorageException {
		byte[] value = store.get(DEFAULT_BRANCH_KEY);
		if (value == null) {
			return null;
		}
		return new String(value, StandardCharsets.UTF_8);
	}

	/** Sets the name of the default branch. */
	public void setDefaultBranchName(String branchName) throws StorageException {
		store.put(DEFAULT_BRANCH_KEY, branchName.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] commitKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(COMMIT_PREFIX, commit.toBranchTimestampKey());
	}

	private static byte[] branchPrefix(String branchName) {
		byte[] key = commitKey(new CommitDescriptor(branchName, 0));
		return Arrays.copyOf(key, key.length - Long.BYTES);
	}

	private static ParentedCommitDescriptor deserialize(byte[] value) {
		try {
			return StorageUtils.deserialize(value);
		} catch (StorageException e) {
			throw new IllegalStateException("Stored commit cannot be read", e);
		}
	}
}
