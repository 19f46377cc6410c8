// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryChangeInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * How a path was changed in a commit: the kind of change and, for a path copied (or moved) from another path, that
 * path and the commit it was taken from.
 */
public class RepositoryChangeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The path the content was copied from, or {@code null}. */
	private final @Nullable String originPath;

	/** The commit the content was copied from, or {@code null}. */
	private final @Nullable CommitDescriptor originCommit;

	/** Creates the info of a change without origin. */
	public RepositoryChangeInfo(ERepositoryChangeType changeType) {
		this(changeType, null, null);
	}

	/** Creates the info of a change; for a copy, the path and commit copied from. */
	public RepositoryChangeInfo(ERepositoryChangeType changeType, @Nullable String originPath,
			@Nullable CommitDescriptor originCommit) {
		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the path the content was copied from, or {@code null}. */
	public @Nullable String getOriginPath() {
		return originPath;
	}

	/** Returns the commit the content was copied from, or {@code null}. */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	@Override
	public String toString() {
		if (originPath == null) {
			return changeType.toString();
		}
		return changeType + " from " + originPath + "@" + originCommit;
	}
}
