// Stand-in for the host engine's org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;

/**
 * A result commit that asks for a rollback to the given commits (everything after them is processed again); its
 * own commit is the earliest of them. The commits are also its scheduling hints.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** Why the rollback is requested. */
	private final String rollbackReason;

	/** Creates the request to roll back to the commits (at least one). */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		super(Collections.min(rollbackCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR), Collections.emptyList(),
				rollbackCommits, Collections.emptyList());
		this.rollbackReason = rollbackReason;
	}

	/**
	 * Creates the request for the rollbacks the exceptions ask for (to the last commit to keep on each branch), and
	 * to the given commit if there is one.
	 */
	public static RollbackRequestedCommitDescriptor createForExceptions(
			List<RepositoryNeedsRollbackException> exceptions, @Nullable CommitDescriptor additionalRollbackCommit) {
		List<CommitDescriptor> commits = new ArrayList<>();
		List<String> reasons = new ArrayList<>();
		for (RepositoryNeedsRollbackException exception : exceptions) {
			for (Map.Entry<String, Long> entry : exception.getRollbackTimestampByBranch().entrySet()) {
				commits.add(new CommitDescriptor(entry.getKey(), entry.getValue()));
			}
			reasons.add(exception.getMessage());
		}
		if (additionalRollbackCommit != null) {
			commits.add(additionalRollbackCommit);
		}
		if (commits.isEmpty()) {
			commits.add(new CommitDescriptor("", 0));
		}
		return new RollbackRequestedCommitDescriptor(commits, "Rollback requested: " + String.join("; ", reasons));
	}

	/** Returns why the rollback is requested. */
	public String getRollbackReason() {
		return rollbackReason;
	}
}
