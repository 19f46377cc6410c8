package com.melnevo.index.repository.git.gerrit;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Input data structure for voting via {@link GerritAnalysisResultUploader}.
 */
public abstract class GerritVotingInput {

    /** Merge Request on a Gerrit commit on which we want to vote */
    public final MergeRequest mergeRequest;

    /** Evaluated baseline for call-through */
    public final RepositoryLogEntry logEntryToVoteOn;

    /** The numeric change-number based on the indexing of the merge request */
    public final String changeNumber;

    /**
     * @param mergeRequest the Gerrit review on which we want to post a comment
     */
    protected GerritVotingInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn) {
        this.mergeRequest = mergeRequest;
        // The numeric merge request id is stored as text for use where Gerrit expects the change
        // number as a string.
        this.changeNumber = Long.toString(mergeRequest.identifier.id);
        this.logEntryToVoteOn = logEntryToVoteOn;
    }

    /**
     * Voting may be done with a pre-formatted comment, the {@link ReviewInput}.
     */
    public static class WithReviewInput extends GerritVotingInput {

        /**
         * Prebuilt review payload, posted as given.
         */
        public final ReviewInput reviewInput;

        public WithReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn, ReviewInput reviewInput) {
            super(mergeRequest, logEntryToVoteOn);
            this.reviewInput = reviewInput;
        }
    }

    /**
     * The other possibility for a voting input is to provide a filtered set of "new" findings for voting.
     */
    public static class WithDelta extends GerritVotingInput {

        /**
         * Changed file paths of the merge request, copied into an immutable set so later changes
         * to the caller's set have no effect here.
         */
        public final Set<String> changedFiles;

        public final GerritAnalysisResultUploader.FilteredFindings filteredFindings;

        public final MergeBaseInfo mergeBase;

        /**
         * The last commit of the change, which can differ from the entry being voted on.
         */
        public final CommitDescriptor lastCommit;

        public final RepositoryLogEntry logEntryForLastCommit;

        public WithDelta(MergeRequest mergeRequest, Set<String> changedFiles,
                                  GerritAnalysisResultUploader.FilteredFindings filteredFindings, RepositoryLogEntry logEntryToVoteOn,
                                  MergeBaseInfo mergeBase, CommitDescriptor lastCommit, RepositoryLogEntry logEntryForLastCommit) {
            super(mergeRequest, logEntryToVoteOn);
            // ImmutableSet.copyOf rejects null elements and a null set with a
            // NullPointerException.
            this.changedFiles = ImmutableSet.copyOf(changedFiles);
            this.filteredFindings = filteredFindings;
            this.mergeBase = mergeBase;
            this.lastCommit = lastCommit;
            this.logEntryForLastCommit = logEntryForLastCommit;
        }
    }
}
