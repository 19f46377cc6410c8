// Stand-in for the host engine's org.solmerio.engine.index.shared.ElementHistoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The last change of an element (file): the kind of change, the commit, and for an element copied or moved from
 * another path the path it came from.
 */
public class ElementHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The commit of the change. */
	private final CommitDescriptor commit;

	/** The path the element came from ({@link ERepositoryChangeType#ORIGIN_CHANGE}), or {@code null}. */
	private final @Nullable String originPath;

	/** Creates the entry of a change. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit) {
		this(changeType, commit, null);
	}

	/** Creates the entry of a change; for an element copied or moved, the path it came from. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit, @Nullable String originPath) {
		this.changeType = changeType;
		this.commit = commit;
		this.originPath = originPath;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit of the change. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the change. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the path the element came from, or {@code null}. */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** Returns whether the element was deleted. */
	public boolean isDeleted() {
		return changeType == ERepositoryChangeType.DELETE;
	}
}
