// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class of analysis steps that only do something for merge commits (commits with several parents). */
public abstract class MergeCommitAnalysisStepBase extends AnalysisStepBase {

	/** Calls {@link #processMergeCommit()} if the scheduling commit is a merge commit. */
	@Override
	public void execute() throws Exception {
		CommitDescriptor commit = getSchedulingCommit();
		if (commit instanceof ParentedCommitDescriptor && ((ParentedCommitDescriptor) commit).isMergeCommit()) {
			processMergeCommit();
		}
	}

	/** Processes the merge commit. */
	protected abstract void processMergeCommit() throws StorageException;
}
