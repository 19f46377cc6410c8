package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Parameters for {@link ICommentProviderFactory#create(FindingsForReviewComment, CommentProviderFactoryParameters)}.
 */
public class CommentProviderFactoryParameters {

	/** The commit on which the findings were tracked and for which the engine was run. */
	public final CommitDescriptor commentedCommit;

	/** The index that stores the {@link TrackedFinding}s by ID at the time of the {@link #commentedCommit}. */
	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The index that stores the {@link TrackedFinding}s by path at the time of the {@link #commentedCommit}. */
	public final TrackedFindingsIndex trackedFindingsIndex;

	/** Index with method locations and associated method findings. */
	public final MethodInfoIndex methodInfoIndex;

	/** View of the original paths (repository paths) at the time of the {@link #commentedCommit}. */
	public final RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView;

	/** Provider for Melnevo links related to the {@link #commentedCommit}. */
	public final MelnevoCommitLinkProvider linkProvider;

	/** Constructor. */
	public CommentProviderFactoryParameters(CommitDescriptor commentedCommit,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, TrackedFindingsIndex trackedFindingsIndex,
			MethodInfoIndex methodInfoIndex, RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			MelnevoCommitLinkProvider linkProvider) {
		// All fields are plain references taken as given; the indexes are expected to be opened at
		// the commented commit, as ReviewCommentTriggerParameters.create does, so every lookup
		// sees the same point in history.
		this.commentedCommit = commentedCommit;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.originalPathView = originalPathView;
		// Nothing here is checked for null, so a missing index or view only fails later when a
		// comment provider uses it.
		this.linkProvider = linkProvider;
	}
}
