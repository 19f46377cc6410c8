package com.melnevo.index.repository.git.gerrit;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Input to the voting process of overall commit result votes.
 */
public class GerritVotingInput {

	/** The merge request */
	public final MergeRequest mergeRequest;

	/** The log entry to vote on. */
	public final RepositoryLogEntry logEntryToVoteOn;

	/** The Gerrit change number. */
	public final String changeNumber;

	/** The maximum number of comments that can be added in detailed comments. */
	protected int commentsLimit;

	/**
	 * Construct a new instance.
	 */
	protected GerritVotingInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn) {
		this.mergeRequest = mergeRequest;
		// The change number is the decimal string of the merge request id. For example, id 12345
		// becomes "12345".
		changeNumber = Long.toString(mergeRequest.identifier.id);
		this.logEntryToVoteOn = logEntryToVoteOn;
	}

	/**
	 * Voting input that carries a ready-made ReviewInput.
	 */
	public static class WithReviewInput extends GerritVotingInput {
		/** The ReviewInput to vote with. */
		public final ReviewInput reviewInput;

		public WithReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn,
							   ReviewInput reviewInput) {
			super(mergeRequest, logEntryToVoteOn);
			this.reviewInput = reviewInput;
		}
	}

	/**
	 * Voting input that carries the findings and the commit range of the merge request.
	 */
	public static class WithDelta extends GerritVotingInput {

		/** The paths of all changed files */
		public final Set<String> changedFiles;

		public final GerritAnalysisResultUploader.FilteredFindings filteredFindings;
		/** The base commit of the merge request. */
		public final MergeBaseInfo mergeBase;
		/** The last commit of the merge request. */
		public final CommitDescriptor lastCommit;
		/** The log entry for the last commit. */
		public final RepositoryLogEntry logEntryForLastCommit;

		/**
		 * Null is allowed and is kept as is.
		 */
		public final @Nullable Integer numberOfAffectedSpecItems;

		public WithDelta(MergeRequest mergeRequest,
						 Set<String> changedFiles, GerritAnalysisResultUploader.FilteredFindings filteredFindings,
						 RepositoryLogEntry logEntryToVoteOn,
						 MergeBaseInfo mergeBase,
						 CommitDescriptor lastCommit, RepositoryLogEntry logEntryForLastCommit,
						 @Nullable Integer numberOfAffectedSpecItems) {
			super(mergeRequest, logEntryToVoteOn);
			// Takes an immutable copy, so later changes to the caller's set have no effect here.
			// Null elements are rejected.
			this.changedFiles = ImmutableSet.copyOf(changedFiles);
			this.filteredFindings = filteredFindings;
			this.mergeBase = mergeBase;
			this.lastCommit = lastCommit;
			this.logEntryForLastCommit = logEntryForLastCommit;
			this.numberOfAffectedSpecItems = numberOfAffectedSpecItems;
		}
	}

}
