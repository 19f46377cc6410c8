package com.melnevo.index.repository.git.mock_connector.data;

import com.melnevo.index.merge_request.EMergeRequestStatus;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * A merge request made up by the artificial merge request connector: a branch of a local Git repository that is to
 * be merged into the default branch.
 */
public class ArtificialMergeRequest {

	/** Identifies the merge request. */
	public final MergeRequestIdentifier identifier;

	/** The state of the merge request. */
	public final EMergeRequestStatus status;

	/** The title. */
	public final String title;

	/** The branch to be merged. */
	public final String sourceBranch;

	/** The commit the source branch points to. */
	public final String sourceHead;

	/** The branch merged into. */
	public final String targetBranch;

	/**
	 * All six values are stored as given with no checks, so nulls pass through; the fields are
	 * final, but objects passed in are kept by reference, not copied.
	 */
	public ArtificialMergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
			String sourceBranch, String sourceHead, String targetBranch) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.sourceHead = sourceHead;
		this.targetBranch = targetBranch;
	}
}
