/*
 * Holds the three read-only indexes used when building comment triggers: tracked findings by ID,
 * tracked findings, and method infos. The fields are public and not final, so an instance can be
 * built empty through the no-arg constructor and filled in later, or filled directly through the
 * regular constructor. The static create method opens all three from the project storage system,
 * each with one read option tied to the commit's branch and timestamp.
 */
package com.melnevo.index.comments;

import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Parameters for builder to create comment triggers.
 */
public class ReviewCommentTriggerParameters {
	/** Index of tracked findings by their ID. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TrackedFindingsByIdIndex trackedFindingsByIdIndex;
	/** Index of tracked findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TrackedFindingsIndex trackedFindingsIndex;
	/** Index of method infos. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public MethodInfoIndex methodInfoIndex;

	/** Public no-arg constructor. */
	public ReviewCommentTriggerParameters() {
	}

	/** Regular constructor. */
	public ReviewCommentTriggerParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			TrackedFindingsIndex trackedFindingsIndex, MethodInfoIndex methodInfoIndex) {
		// The regular constructor stores the given indexes without checks, so null arguments stay
		// null in the fields.
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Creates an instance of this class for the given parameters. */
	public static ReviewCommentTriggerParameters create(CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The option is built directly from the commit's branch name and timestamp, and it is
		// reused for all three indexes so they read consistent history.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFindingsIndex trackedFindingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		MethodInfoIndex methodInfoIndex = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
				historyAccessOption);
		// A StorageException from any open call leaves create early, before an instance exists.
		return new ReviewCommentTriggerParameters(trackedFindingsByIdIndex, trackedFindingsIndex, methodInfoIndex);
	}

}
