package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Runs after the analysis of a revision and drops the analysis states of the architecture uploads on the revision's
 * branch up to and including the revision: once the revision is analyzed, those uploads are no longer pending.
 */
public class ArchitectureUploadStateCleanupTrigger extends PostRevisionAnalysisTriggerBase {

	/** Removes the upload states at or before the analyzed revision. */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor analyzedCommit = getSchedulingCommit();
		// The scheduling commit is the cutoff. Upload states of later commits on the branch stay
		// pending.
		openIndexInProject(ArchitectureUploadAnalysisStateIndex.class).removeAllEntriesBeforeOrAt(analyzedCommit);
	}
}
