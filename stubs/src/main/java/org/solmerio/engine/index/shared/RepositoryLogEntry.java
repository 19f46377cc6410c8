// Stand-in for the host engine's org.solmerio.engine.index.shared.RepositoryLogEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.Arrays;
import java.util.EnumSet;

/** The log entry of one commit of a repository. */
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The revision in the repository. */
	private final String revision;

	/** The commit message. */
	private final String message;

	/** The author of the commit. */
	private final String author;

	/** The number of added files. */
	private final int numAddedFiles;

	/** The number of changed files. */
	private final int numChangedFiles;

	/** The number of deleted files. */
	private final int numDeletedFiles;

	/** Identifies the repository the commit comes from. */
	private final String repositoryIdentifier;

	/** The kinds of the commit. */
	private final EnumSet<ECommitType> commitTypes;

	/** Creates the entry. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
			ECommitType... commitTypes) {
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
		this.commitTypes = EnumSet.noneOf(ECommitType.class);
		this.commitTypes.addAll(Arrays.asList(commitTypes));
	}

	/** Returns the revision in the repository. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the author of the commit. */
	public String getAuthor() {
		return author;
	}

	/** Returns the number of added files. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** Returns the number of changed files. */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** Returns the number of deleted files. */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the identifier of the repository the commit comes from. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the kinds of the commit. */
	public EnumSet<ECommitType> getCommitTypes() {
		return EnumSet.copyOf(commitTypes);
	}
}
