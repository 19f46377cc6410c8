package com.melnevo.index.repository.git.gerrit;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** Contains all input necessary for processing voting on gerrits. */
public abstract class GerritVotingInput {

    /**
     * The merge request being voted on. Its identifier id provides the change number.
     */
    public final MergeRequest mergeRequest;

    /** The change number of the gerrit as a string. */
    public final String changeNumber;

    /** The log entry corresponding to the commit being voted on. */
    public final RepositoryLogEntry logEntryToVoteOn;

    protected GerritVotingInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn) {
        this.mergeRequest = mergeRequest;
        // The change number is taken from the merge request id, so both always agree for a given
        // input.
        this.changeNumber = Long.toString(mergeRequest.identifier.id);
        this.logEntryToVoteOn = logEntryToVoteOn;
    }

    /** Contains all input required for processing gerrits that only contain {@link ReviewInput}s. */
    public static class WithReviewInput extends GerritVotingInput {

        /** The {@link ReviewInput} used to post review comments. */
        public final ReviewInput reviewInput;

        /**
         * Used when the review content is already built and only needs posting, with no delta
         * data.
         */
        public WithReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn, ReviewInput reviewInput) {
            super(mergeRequest, logEntryToVoteOn);
            this.reviewInput = reviewInput;
        }
    }

    /** Contains all input required for processing gerrits that contain delta information (changed files, etc.). */
    public static class WithDelta extends GerritVotingInput {

        /** Set of changed files (and directories) in the gerrit. */
        public final Set<String> changedFiles;

        /** Findings introduced by the gerrit. */
        public final GerritAnalysisResultUploader.FilteredFindings filteredFindings;

        /** Information about the merge base of the change. */
        public final MergeBaseInfo mergeBase;

        /**
         * The log entry corresponding to the actual commit to analyze.
         */
        public final RepositoryLogEntry logEntryForLastCommit;

        /**
         * The log entry voted on and the log entry for the last commit are kept separately, so the
         * vote can target a different commit than the one analyzed.
         */
        public WithDelta(MergeRequest mergeRequest, Set<String> changedFiles,
                GerritAnalysisResultUploader.FilteredFindings filteredFindings, RepositoryLogEntry logEntryToVoteOn,
                MergeBaseInfo mergeBase,
                RepositoryLogEntry logEntryForLastCommit) {
            super(mergeRequest, logEntryToVoteOn);
            // An immutable copy is taken, so later changes to the caller's set do not affect this
            // input. A null set or null elements would fail here.
            this.changedFiles = ImmutableSet.copyOf(changedFiles);
            this.filteredFindings = filteredFindings;
            this.mergeBase = mergeBase;
            this.logEntryForLastCommit = logEntryForLastCommit;
        }
    }
}
