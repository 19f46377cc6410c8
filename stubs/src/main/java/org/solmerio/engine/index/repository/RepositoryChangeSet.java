// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeSet (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The changes of one revision of a repository: its commit, author and message and the changed files (only files
 * matching the connector's code patterns are kept).
 */
public class RepositoryChangeSet {

	/** The revision (as the repository names it). */
	private final String revision;

	/** The commit of the revision. */
	private final CommitDescriptor commit;

	/** The author. */
	private final String author;

	/** The commit message. */
	private final String message;

	/** Which files are kept. */
	private final IncludeExcludeAntPatternSupport codePatternSupport;

	/** The start of the analyzed time frame. */
	private final long startTimestamp;

	/** The changed files in the order they were added. */
	private final List<Change> changes = new ArrayList<>();

	/** Constructor. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this.revision = revision;
		this.commit = commit;
		this.author = author;
		this.message = message;
		this.codePatternSupport = codePatternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Constructor taking the commit as branch and timestamp. */
	public RepositoryChangeSet(String revision, String branchName, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this(revision, new CommitDescriptor(branchName, timestamp), author, message, codePatternSupport,
				startTimestamp);
	}

	/** Adds the change of the file, if it is a code file. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/** Adds the change of the file copied (or moved) from the origin path in the origin commit, if it is a code file. */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		if (path != null && (codePatternSupport == null || codePatternSupport.isIncluded(path))) {
			changes.add(new Change(path, changeType, originPath, originCommit));
		}
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit of the revision. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns whether the revision lies before the analyzed time frame. */
	public boolean isBeforeStart() {
		return commit.getTimestamp() < startTimestamp;
	}

	/** Returns the changed code files. */
	public List<Change> getChanges() {
		return changes;
	}

	/** The change of one file. */
	public static class Change {

		/** The path of the file. */
		public final String path;

		/** The kind of change. */
		public final ERepositoryChangeType changeType;

		/** The path the file was copied or moved from, or {@code null}. */
		public final String originPath;

		/** The commit the file was copied or moved from, or {@code null}. */
		public final CommitDescriptor originCommit;

		private Change(String path, ERepositoryChangeType changeType, String originPath,
				CommitDescriptor originCommit) {
			this.path = path;
			this.changeType = changeType;
			this.originPath = originPath;
			this.originCommit = originCommit;
		}
	}
}
