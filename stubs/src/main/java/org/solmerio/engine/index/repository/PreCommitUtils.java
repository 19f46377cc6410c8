// Stand-in for the host engine's org.solmerio.engine.index.repository.PreCommitUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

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

	private static final Logger LOGGER = LogManager.getLogger();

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

	/**
	 * Deletes the given pre-commit branches from the branching layer: all their commits and data, and their head
	 * pointers. The reason is logged.
	 */
	public static void deletePreCommitBranches(IBranchingLayer branchingLayer, List<String> branchNames,
			InternalProjectId internalProjectId, PublicProjectId publicProjectId, IndexLayer indexLayer, String reason)
			throws StorageException {
		if (branchNames.isEmpty()) {
			return;
		}
		if (!(branchingLayer instanceof BranchCommitInfoBasedBranchingLayerBase)) {
			throw new StorageException("Cannot delete branches of " + branchingLayer.getClass().getName());
		}
		BranchCommitInfoBasedBranchingLayerBase layer = (BranchCommitInfoBasedBranchingLayerBase) branchingLayer;
		Set<String> toDelete = new HashSet<>(branchNames);
		for (byte[] commitKey : layer.getCommitKeys()) {
			if (toDelete.contains(BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey).getFirst())) {
				layer.deleteCommit(commitKey);
			}
		}
		for (String branchName : toDelete) {
			layer.recalculateHeadCommitPointer(branchName);
		}
		LOGGER.info("Deleted pre-commit branches " + branchNames + " of project " + publicProjectId + " ("
				+ internalProjectId + "): " + reason);
	}
}
