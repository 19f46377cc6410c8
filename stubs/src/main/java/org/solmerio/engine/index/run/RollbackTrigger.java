// Stand-in for the host engine's org.solmerio.engine.index.run.RollbackTrigger (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Helpers of the rollback of a project's stores to earlier commits. */
public class RollbackTrigger {

	/**
	 * Returns the timestamp to roll back to (the last one kept) per branch: for a commit with scheduling hints the
	 * earliest hint of each branch, else the commit itself.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor rollbackCommit,
			SchemaAwareStorageSystem storageSystem) {
		Map<String, Long> timestampByBranch = new HashMap<>();
		List<CommitDescriptor> commits = List.of(rollbackCommit);
		if (rollbackCommit instanceof RichCommitDescriptor
				&& !((RichCommitDescriptor) rollbackCommit).getSchedulingHints().isEmpty()) {
			commits = ((RichCommitDescriptor) rollbackCommit).getSchedulingHints();
		}
		for (CommitDescriptor commit : commits) {
			timestampByBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
		}
		return timestampByBranch;
	}

	/** Returns whether the commit is removed by a rollback to the timestamps (it is newer on its branch). */
	public static boolean shouldBeDeleted(ParentedCommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
		return rollbackTimestamp != null && commit.getTimestamp() > rollbackTimestamp;
	}
}
