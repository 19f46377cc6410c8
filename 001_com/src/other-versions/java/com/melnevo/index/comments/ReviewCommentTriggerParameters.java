/*
 * Bundles the three indices the review comment engine reads: tracked findings by ID, tracked
 * findings by path, and method info, all marked for read-only access. The caller either passes
 * indices that are already open to the full constructor, or calls create to open all three from
 * the project storage system at one commit. The default constructor leaves every field null until
 * the public fields are assigned.
 */
package com.melnevo.index.comments;

import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Parameters for {@link ReviewCommentEngine#getReviewComments(List)} which are opened from the project storage
 * system.
 */
public class ReviewCommentTriggerParameters {

	/** Index with the {@link TrackedFinding}s partitioned by ID. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Index with the {@link TrackedFinding}s partitioned by uniform path. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TrackedFindingsIndex trackedFindingsIndex;

	/** Index with method locations and associated method findings. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public MethodInfoIndex methodInfoIndex;

	/** Default constructor. */
	public ReviewCommentTriggerParameters() {
		// Nothing to do here
	}

	/** Constructor. */
	public ReviewCommentTriggerParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			TrackedFindingsIndex trackedFindingsIndex, MethodInfoIndex methodInfoIndex) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Factory method. */
	public static ReviewCommentTriggerParameters create(CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// All three opens share one history access option built from the commit's branch name and
		// timestamp, so the indices reflect the same point in history.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFindingsIndex trackedFindingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		MethodInfoIndex methodInfoIndex = projectStorageSystem
				.openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		// A StorageException from any of the three opens propagates out of create, and in that
		// case no parameters object is returned.
		return new ReviewCommentTriggerParameters(trackedFindingsByIdIndex, trackedFindingsIndex, methodInfoIndex);
	}

}
