package com.melnevo.index.repository.filesystem.multiversion;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A commit of a multi-version file system repository, parsed from the name of its revision directory or from its
 * revision string.
 * <p>
 * A name is {@code [<branch>:]<timestamp>}, optionally followed by one {@code +<branch>:<timestamp>} for each
 * additional parent commit (e.g. {@code feature:2000+main:1000}). Without a branch the commit is on the default
 * branch. The revision string of a commit is {@code <branch>:<timestamp>}, so a revision parses to a commit that
 * equals the stored one.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/** The separator of the additional parent commits in a directory name. */
	private static final String PARENT_SEPARATOR = "+";

	/** The separator of branch and timestamp. */
	private static final String BRANCH_SEPARATOR = ":";

	/** The name of the revision directory (or the revision string the commit was parsed from). */
	private final String directoryName;

	/** The branch of the commit. */
	private final String branchName;

	/** The timestamp of the commit. */
	private final long timestamp;

	/** The commit message, or null. */
	private final String commitMessage;

	/** The branches and timestamps of the additional parent commits. */
	private final PairList<String, Long> additionalParentCommits = new PairList<>();

	/** Parses the commit from a directory name or revision string, without a commit message. */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName) throws RepositoryException {
		this(directoryName, defaultBranchName, null);
	}

	/** Parses the commit from a directory name or revision string. */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName, String commitMessage)
			throws RepositoryException {
		// Set before any parsing, because parseTimestamp puts the full name into its error
		// message.
		this.directoryName = directoryName;
		this.commitMessage = commitMessage;
		// The separator is escaped because split takes a regex, where a bare "+" is a quantifier.
		// Trailing empty parts are dropped, so "main:1000+" parses like "main:1000".
		String[] parts = directoryName.split("\\" + PARENT_SEPARATOR);
		String[] branchAndTimestamp = splitBranchAndTimestamp(parts[0], defaultBranchName);
		branchName = branchAndTimestamp[0];
		timestamp = parseTimestamp(branchAndTimestamp[1]);
		for (int i = 1; i < parts.length; i++) {
			String[] parent = splitBranchAndTimestamp(parts[i], defaultBranchName);
			additionalParentCommits.add(parent[0], parseTimestamp(parent[1]));
		}
	}

	/** Splits {@code [<branch>:]<timestamp>} at the last separator. */
	private static String[] splitBranchAndTimestamp(String text, String defaultBranchName) {
		// The last colon splits, so a branch name may itself contain colons: "a:b:1000" gives
		// branch "a:b" and timestamp "1000".
		int index = text.lastIndexOf(BRANCH_SEPARATOR);
		if (index < 0) {
			return new String[] { defaultBranchName, text };
		}
		return new String[] { text.substring(0, index), text.substring(index + 1) };
	}

	/** Parses a timestamp. */
	private long parseTimestamp(String text) throws RepositoryException {
		try {
			// Any text that is not a long throws, including an empty timestamp such as "main:". A
			// leading sign is accepted.
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision directory name \"" + directoryName
					+ "\": expected [<branch>:]<timestamp>[+<branch>:<timestamp>...]", e);
		}
	}

	/** Returns the name of the revision directory. */
	public String getDirectoryName() {
		return directoryName;
	}

	/** Returns the branch of the commit. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the commit message, or null. */
	public String getCommitMessage() {
		return commitMessage;
	}

	/** Returns the branches and timestamps of the additional parent commits. */
	public PairList<String, Long> getAdditionalParentCommits() {
		// The field itself is returned, so changes made by the caller alter this commit.
		return additionalParentCommits;
	}

	/** Returns the revision string, {@code <branch>:<timestamp>}. */
	public String getRevision() {
		// Additional parents are not part of the revision: "feature:2000+main:1000" gives
		// "feature:2000", and "1000" on default branch "main" gives "main:1000".
		return branchName + BRANCH_SEPARATOR + timestamp;
	}

	/** Returns the commit descriptor of the commit. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Orders by timestamp. */
	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		// Commits on different branches with the same timestamp compare as 0 but are not equal.
		return Long.compare(timestamp, other.timestamp);
	}

	/** Commits are equal if they have the same branch and timestamp. */
	@Override
	public boolean equals(Object other) {
		// Directory name, message and additional parents are ignored, so a commit parsed from a
		// revision string equals the stored one.
		return other instanceof MultiVersionFileSystemCommit
				&& branchName.equals(((MultiVersionFileSystemCommit) other).branchName)
				&& timestamp == ((MultiVersionFileSystemCommit) other).timestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		return getRevision();
	}
}
