// Stand-in for the host engine's org.solmerio.engine.index.repository.FirstLastCommit (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The first and the last commit of an issue. */
public class FirstLastCommit {

	/** The first (earliest) commit. */
	public final CommitDescriptor firstCommit;

	/** The last (latest) commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}
}
