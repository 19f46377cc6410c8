// Stand-in for the host engine's org.solmerio.engine.index.repository.committree.CommitTreeRevision (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** A revision (commit) of a repository on a branch: a node of the commit tree. */
public class CommitTreeRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The revision as the repository names it (e.g. a hash or a number). */
	private final String revision;

	/** The branch the revision is on. */
	private final String branchName;

	/** Creates the revision. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the revision as the repository names it. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch the revision is on. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns a storage key of branch and revision, separated by a zero byte. */
	public byte[] toStorageKey() {
		return (branchName + "\0" + revision).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision that = (CommitTreeRevision) other;
		return Objects.equals(revision, that.revision) && Objects.equals(branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** Returns {@code branch:revision}. */
	@Override
	public String toString() {
		return branchName + ":" + revision;
	}
}
