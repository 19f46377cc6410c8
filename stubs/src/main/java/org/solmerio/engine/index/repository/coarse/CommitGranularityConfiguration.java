// Stand-in for the host engine's org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.coarse;

import java.io.Serializable;

/**
 * How coarsely the commits of a project are analyzed: at most one commit per branch within the given interval
 * (0 for all commits). Kept in the project's meta index.
 */
public class CommitGranularityConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The minimal time between two analyzed commits of a branch, in milliseconds (0 for all commits). */
	private final long intervalMillis;

	/** Creates the configuration. */
	public CommitGranularityConfiguration(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	/** Returns the minimal time between two analyzed commits of a branch, in milliseconds. */
	public long getIntervalMillis() {
		return intervalMillis;
	}

	/** Returns whether all commits are analyzed. */
	public boolean isAllCommits() {
		return intervalMillis <= 0;
	}
}
