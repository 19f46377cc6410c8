// Stand-in for the host engine's org.solmerio.engine.index.repository.PreCommitUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The naming of pre-commit branches: {@code __precommit__<user>} for the classic pre-commit analysis and
 * {@code __precommit3__<user>__<id>} for pre-commit 3 (several branches per user).
 */
public class PreCommitUtils {

	/** The prefix of all pre-commit branches. */
	private static final String PRECOMMIT_PREFIX = "__precommit";

	/** The prefix of classic pre-commit branches. */
	private static final String CLASSIC_PREFIX = PRECOMMIT_PREFIX + "__";

	/** The prefix of pre-commit 3 branches. */
	private static final String PRECOMMIT3_PREFIX = PRECOMMIT_PREFIX + "3__";

	/** Separates the user name from the id in pre-commit 3 branch names. */
	private static final String PRECOMMIT3_ID_SEPARATOR = "__";

	private PreCommitUtils() {
		// static helpers only
	}

	/** Returns whether the branch is a pre-commit branch (of any kind). */
	public static boolean isPrecommitBranch(String branchName) {
		return branchName.startsWith(CLASSIC_PREFIX) || isPreCommit3BranchName(branchName);
	}

	/** Returns whether the commit lies on a pre-commit branch. */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return isPrecommitBranch(commit.getBranchName());
	}

	/** Returns whether the branch is a pre-commit 3 branch. */
	public static boolean isPreCommit3BranchName(String branchName) {
		return branchName.startsWith(PRECOMMIT3_PREFIX);
	}

	/** Returns the name of the user the pre-commit branch belongs to. */
	public static String extractPreCommitUserName(String branchName) {
		if (isPreCommit3BranchName(branchName)) {
			String rest = branchName.substring(PRECOMMIT3_PREFIX.length());
			int separator = rest.lastIndexOf(PRECOMMIT3_ID_SEPARATOR);
			if (separator < 0) {
				return rest;
			}
			return rest.substring(0, separator);
		}
		if (!branchName.startsWith(CLASSIC_PREFIX)) {
			throw new IllegalArgumentException("Not a pre-commit branch: " + branchName);
		}
		return branchName.substring(CLASSIC_PREFIX.length());
	}
}
