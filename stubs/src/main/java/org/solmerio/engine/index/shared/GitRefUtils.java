// Stand-in for the host engine's org.solmerio.engine.index.shared.GitRefUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Utility methods for Git ref names. */
public class GitRefUtils {

	/** Prefix of the refs of branch heads. */
	private static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";

	/** Returns the name of the head ref of the branch, e.g. {@code refs/heads/main}. */
	public static String createBranchHeadRefName(String branchName) {
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}
}
