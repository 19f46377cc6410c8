// Stand-in for the host engine's org.solmerio.engine.index.shared.CommitAssociatedObjectBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Base class of objects that belong to one commit. */
public abstract class CommitAssociatedObjectBase implements Serializable, Comparable<CommitAssociatedObjectBase> {

	private static final long serialVersionUID = 1L;

	/** The commit this object belongs to. */
	private final CommitDescriptor commit;

	/** Creates the object for the commit. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the commit this object belongs to. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Orders the objects by their commits. */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		return commit.compareTo(other.commit);
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}
}
