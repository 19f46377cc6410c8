package com.melnevo.index.repository.git;

import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents a reference from a parent repository to a submodule repository
 * at a specific revision (commit).
 */
public class GitSubModuleCommitReference {

	/** The target repository */
	private final GitSubModuleRepository subModule;

	/** The target revision (commit) in the submodule. */
	private final String revision;

	/** Constructor */
	public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
		this.subModule = subModule;
		this.revision = revision;
	}

	/**
	 * Checks whether the referenced commit exists in the target repository by
	 * name.
	 *
	 * @see GitRepositoryBase#getOptionalCommit(String)
	 */
	public boolean commitExists() {
		// Looks the revision up by name in the submodule clone; a missing commit gives false
		// instead of an exception.
		return subModule.getOptionalCommit(revision).isPresent();
	}

	/**
	 * Returns the the target repository that this commit reference points to
	 */
	public GitSubModuleRepository getSubModule() {
		return subModule;
	}

	/**
	 * Returns the the target commit name that this commit reference points to
	 */
	public String getRevision() {
		return revision;
	}

	/** Returns commit to which this reference points. */
	public RevCommit getCommit() throws RepositoryException {
		// Unlike commitExists, this throws when the revision is not present in the submodule.
		return subModule.getCommit(revision);
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals, which compares the same two fields.
		return Objects.hash(subModule, revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitSubModuleCommitReference) {
			GitSubModuleCommitReference other = (GitSubModuleCommitReference) obj;
			// Throws NullPointerException if this reference was built with a null revision or
			// submodule.
			return revision.equals(other.revision) && subModule.equals(other.subModule);
		}
		return false;
	}
}
