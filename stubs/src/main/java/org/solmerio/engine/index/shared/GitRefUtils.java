// Stand-in for the host engine's org.solmerio.engine.index.shared.GitRefUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.regex.Pattern;

/** Utility methods for Git ref names. */
public class GitRefUtils {

	/** Prefix of the refs of branch heads. */
	private static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";

	/** A full or abbreviated commit hash. */
	private static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("[0-9a-fA-F]{7,40}");

	/** Returns whether the revision is a commit hash, "HEAD" or the head ref of a branch. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		return revision != null && (COMMIT_HASH_PATTERN.matcher(revision).matches() || "HEAD".equals(revision)
				|| revision.startsWith(BRANCH_HEAD_REF_PREFIX));
	}

	/** Returns the name of the head ref of the branch, e.g. {@code refs/heads/main}. */
	public static String createBranchHeadRefName(String branchName) {
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}
}
