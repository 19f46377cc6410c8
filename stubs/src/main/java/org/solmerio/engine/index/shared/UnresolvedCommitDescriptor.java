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

	/** How many first parents back from the commit at the timestamp the descriptor names (0: that commit). */
	private final int parentOffset;

	/** Creates the descriptor. */
	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp) {
		this(branchName, timestamp, 0);
	}

	/** Creates the descriptor of the commit the given number of first parents back from the commit at the timestamp. */
	public UnresolvedCommitDescriptor(@Nullable String branchName, long timestamp, int parentOffset) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentOffset = parentOffset;
	}

	/** Returns the branch, or {@code null} for the default branch. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp ({@link #HEAD_TIMESTAMP} for the head). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns how many first parents back from the commit at the timestamp the descriptor names (0: that commit). */
	public int getParentOffset() {
		return parentOffset;
	}

	@Override
	public String toString() {
		return (branchName == null ? "" : branchName + ":") + (timestamp == HEAD_TIMESTAMP ? "HEAD" : timestamp)
				+ (parentOffset == 0 ? "" : "p" + parentOffset);
	}
}
