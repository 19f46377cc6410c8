// Stand-in for the host engine's org.solmerio.engine.index.shared.UnresolvedCommitDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A commit as a client names it, before it is resolved to a real commit: a branch ({@code null} for the default
 * branch) and a timestamp ({@link Long#MAX_VALUE} for the head of the branch).
 */
public class UnresolvedCommitDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp naming the head of a branch. */
	public static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** The branch, or {@code null} for the default branch. */
	private final @Nullable String branchName;

	/** The timestamp ({@link #HEAD_TIMESTAMP} for the head). */
	private final long timestamp;

	/** Creates the descriptor. */
	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the branch, or {@code null} for the default branch. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp ({@link #HEAD_TIMESTAMP} for the head). */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return (branchName == null ? "" : branchName + ":") + (timestamp == HEAD_TIMESTAMP ? "HEAD" : timestamp);
	}
}
