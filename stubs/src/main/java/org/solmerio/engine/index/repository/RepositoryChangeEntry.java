// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** A change of a file in a repository: the file, the revision and commit it changed in, and how it changed. */
public class RepositoryChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The revision the file changed in. */
	private final String revision;

	/** How the file changed. */
	private final ERepositoryChangeType changeType;

	/** The commit the file changed in. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public RepositoryChangeEntry(String uniformPath, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		this.uniformPath = uniformPath;
		this.revision = revision;
		this.changeType = changeType;
		this.commit = commit;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the revision the file changed in. */
	public String getRevision() {
		return revision;
	}

	/** Returns how the file changed. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit the file changed in. */
	public CommitDescriptor getCommit() {
		return commit;
	}
}
