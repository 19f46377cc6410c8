// Stand-in for the host engine's org.solmerio.engine.index.shared.RepositoryLogFileEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Records that a commit changed or deleted one file. */
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Whether the file was deleted. */
	private final boolean deleted;

	/** Creates the entry. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted. */
	public boolean isDeleted() {
		return deleted;
	}
}
