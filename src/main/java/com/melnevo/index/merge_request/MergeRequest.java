package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.Nullable;

/**
 * Merge request as kept in the merge request index; the public fields are serialized to JSON under
 * their own names.
 */
@ExportToTypeScript
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Uniquely identifies the merge request. */
	@JsonProperty("identifier") public final MergeRequestIdentifier identifier;

	/** State of the merge request (such as OPEN or MERGED). */
	@JsonProperty("status") public final EMergeRequestStatus status;

	/** Title of the merge request. */
	@JsonProperty("title") public final String title;

	/** Source branch of the merge request. */
	@JsonProperty("sourceBranch") public final String sourceBranch;

	/** Commit hash that the source branch points to. */
	@JsonProperty("sourceHead") public final String sourceHead;

	/** Target branch of the merge request. */
	@JsonProperty("targetBranch") public final String targetBranch;

	/** States that should be stored in the merge request index */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet.of(EMergeRequestStatus.OPEN,
			EMergeRequestStatus.MERGED);

	/**
	 * Constructor for MergeRequest objects.
	 *
	 * @param identifier Identifies the merge request.
	 * @param status State of the merge request.
	 * @param title Title of the merge request.
	 * @param sourceBranchAndCommit Source branch of the merge request and the corresponding commit (latest commit -
	 *                              head) hash
	 * @param targetBranch Target branch of the merge request.
	 */
	public MergeRequest(
			MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch
	) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		// The source branch and head hash are copied out of the provider's pair and kept in
		// separate fields.
		this.sourceBranch = sourceBranchAndCommit.sourceBranchName;
		this.sourceHead = sourceBranchAndCommit.sourceCommitHash;
		this.targetBranch = targetBranch;
	}

	/** @return the ID of the merge request. */
	public long getId() {
		return identifier.id;
	}

	/**
	 * @return the title of the merge request.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the name of the source branch of the merge request.
	 */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/**
	 * @return the name of the target branch of the merge request.
	 */
	public String getTargetBranch() {
		return targetBranch;
	}

	/**
	 * @return the name of the corresponding Melnevo repository.
	 */
	public String getRepositoryName() {
		return identifier.repositoryName;
	}

	@Override
	public String toString() {
		return identifier.toString();
	}

	/**
	 * True if the merge request is not in a relevant state ({@link #STATES_STORED_IN_MERGE_REQUEST_INDEX}), so that it
	 * should be removed from the index.
	 */
	public boolean shouldBeRemovedFromIndex() {
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	/**
	 * Returns a comparator based on the given field or null, if this field is unknown.
	 */
	@Nullable
	public static Comparator<MergeRequest> getComparatorForField(String sortBy) {
		switch (sortBy) {
			case "title":
				// The comparators do not handle nulls, so sorting throws if the chosen field is
				// null on any request.
				return Comparator.comparing(MergeRequest::getTitle);
			case "id":
				return Comparator.comparing(MergeRequest::getId);
			case "sourceBranch":
				return Comparator.comparing(MergeRequest::getSourceBranch);
			case "targetBranch":
				return Comparator.comparing(MergeRequest::getTargetBranch);
			// An unknown sort key returns null rather than throwing; callers must check for it.
			default:
				return null;
		}

	}

	@Override
	public boolean equals(Object mergeRequestObject) {
		if (this == mergeRequestObject) {
			return true;
		}
		if (mergeRequestObject == null || getClass() != mergeRequestObject.getClass()) {
			return false;
		}
		MergeRequest mergeRequest = (MergeRequest) mergeRequestObject;

		// status and title are left out of equality, so a request whose status changed still
		// equals its older copy. hashCode uses the same four fields.
		return identifier.equals(mergeRequest.identifier) && sourceBranch.equals(mergeRequest.sourceBranch)
				&& sourceHead.equals(mergeRequest.sourceHead) && targetBranch
				.equals(mergeRequest.targetBranch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifier, sourceBranch, sourceHead, targetBranch);
	}
}
