// Stand-in for the host engine's org.solmerio.engine.index.run.scheduling.SchedulingConstants (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Constants of the scheduling of analysis steps. */
public class SchedulingConstants {

	/** Commits on branches starting with this prefix are kept apart and trigger no follow-up jobs. */
	public static final String IGNORED_BRANCH_PREFIX = "__ignored__";

	/** Returns whether the commit lies on an ignored branch. */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		return commit.getBranchName() != null && commit.getBranchName().startsWith(IGNORED_BRANCH_PREFIX);
	}
}
