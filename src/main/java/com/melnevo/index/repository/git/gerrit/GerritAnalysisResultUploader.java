package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.CommentRange;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Uploads analysis results to gerrit by posting comments and voting information for the head commit on a gerrit
 * (git) branch.
 * <p>
 * Iterates backwards over the commits on the branch and votes for the first commit found that has a revision and
 * belongs to the gerrit repository connector.
 */
public class GerritAnalysisResultUploader {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of characters that will be used in a commit message for display in the review. */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Socket timeout for uploads to GERRIT (in seconds). */
	public static final int UPLOAD_TIMEOUT_SECONDS = 360;

	/** Warning added to the review message if there are too many findings for individual comments */
	public static final String LINE_COMMENT_LIMIT_WARNING = "* There are %s added findings. This number exceeds the"
			+ " set limit for findings to be shown as individual comments.";

	/** Gerrit Indexes */
	private final GerritIndexParameters indexes;

	/** The index keeping track of finding id between commits */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The Index of currently tracked findings for the previously commented patch sets */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndexForPreviouslyVotedPatchSet;

	/** The configuration for the gerrit voting */
	private final GerritConfigurationParameters gerritConfigurationParameters;

	/** The commit that triggered the voting. */
	private final CommitDescriptor schedulingCommit;

	/**
	 * Nullable string representation of a {@link FindingBlacklistEvent}. If non-empty, this voting is triggered by a
	 * blacklisting event and not by a regular analysis.
	 */
	private final String findingBlacklistEventString;

	/** The string used as gerrit label */
	private final String reviewLabel;

	/** A client for communication with Gerrit */
	private final GerritRestClient gerritRestClient;

	/** The include exclude ant pattern support */
	private final IncludeExcludeAntPatternSupport includeExcludePatterns;

	/** The connector id of the selected gerrit repository connector in an analysis profile. */
	private final String gerritRepositoryConnectorId;

	/** Review comment engine which generates the actual comment texts */
	private final ReviewCommentEngine reviewCommentEngine;

	/** The link provider for MelneVo links */
	private final MelnevoCommitLinkProvider linkProvider;

	/**
	 * Constructor.
	 *
	 * @param schedulingCommit                                         The commit that triggered this upload.
	 * @param findingBlacklistEventString                              Nullable string representation of a {@link
	 *                                                                 FindingBlacklistEvent}. If non-empty, this voting
	 *                                                                 is triggered by a blacklisting event and not by a
	 *                                                                 regular analysis.
	 * @param reviewLabel                                              The label that should be posted in the review for
	 *                                                                 voting.
	 * @param restClientAuthenticationMode                             The authentication mode to use in communication
	 *                                                                 with Gerrit instance
	 * @param indexes                                                  The Gerrit indexes
	 * @param trackedFindingsByIdIndex                                 Index for getting findings by id between commits
	 * @param trackedFindingsByIdIndexForPreviouslyVotedPatchSet       Index for getting findings by id at the
	 *                                                                 previously voted patch set state
	 * @param gerritConfigurationParameters                            Configuration of what should be commented and
	 *                                                                 voted on in gerrit.
	 * @param linkProvider                                             Link provider used for comment creation.
	 * @param externalCredentials                                      Credentials used in communication with Gerrit.
	 * @param includeExcludePatterns                                   Patterns of files to be considered for comments
	 *                                                                 and votes
	 * @param gerritRepositoryConnectorId                              The connector id of the gerrit repository
	 *                                                                 connector.
	 * @param reviewCommentEngine                                      Generates the review comment data
	 */
	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String findingBlacklistEventString,
			String reviewLabel, ERestClientAuthenticationMode restClientAuthenticationMode,
			GerritIndexParameters indexes, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			TrackedFindingsByIdIndex trackedFindingsByIdIndexForPreviouslyVotedPatchSet,
			GerritConfigurationParameters gerritConfigurationParameters, MelnevoCommitLinkProvider linkProvider,
			ExternalCredentials externalCredentials, IncludeExcludeAntPatternSupport includeExcludePatterns,
			String gerritRepositoryConnectorId, ReviewCommentEngine reviewCommentEngine) {
		this.schedulingCommit = schedulingCommit;
		this.findingBlacklistEventString = findingBlacklistEventString;
		this.reviewLabel = reviewLabel;
		this.indexes = indexes;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsByIdIndexForPreviouslyVotedPatchSet = trackedFindingsByIdIndexForPreviouslyVotedPatchSet;
		this.includeExcludePatterns = includeExcludePatterns;
		this.gerritRepositoryConnectorId = gerritRepositoryConnectorId;
		// An empty include list is widened to "**", so every path counts as included unless it is
		// excluded. Note that this modifies the pattern support object passed in by the caller.
		if (this.includeExcludePatterns.getIncludePatterns().isEmpty()) {
			this.includeExcludePatterns.addIncludePattern("**");
		}
		this.gerritConfigurationParameters = gerritConfigurationParameters;
		this.linkProvider = linkProvider;
		this.reviewCommentEngine = reviewCommentEngine;
		this.gerritRestClient = new GerritRestClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password, Collections.emptyList(),
				GerritAnalysisResultUploader.UPLOAD_TIMEOUT_SECONDS, restClientAuthenticationMode);
	}

	/**
	 * Uploads the data to the server.
	 *
	 * @throws VotingException In case of temporary problems like connection problems. The task should be re-scheduled.
	 */
	public void execute() throws StorageException, VotingException {
		// Persisting runs before uploading, so the merge request index is updated even if the
		// Gerrit upload fails afterwards.
		GerritVotingInput votingInput = calculateVotingInput();
		persistVotingInput(votingInput);
		uploadVotingInput(votingInput);
	}

	/** Gets the most recent Gerrit commit on the current branch. */
	private RepositoryLogEntry getMostRecentGerritCommit() throws VotingException, StorageException {
		RepositoryLogEntry logEntry = indexes.repositoryLogIndex.getEntry(schedulingCommit);
		if (isGerritCommit(logEntry)) {
			return logEntry;
		}
		List<CommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Walks the branch from newest to oldest so that the latest commit belonging to this
		// connector and having a revision is chosen. The scheduling commit is checked first
		// because it is usually the one.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			logEntry = indexes.repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i));
			if (isGerritCommit(logEntry)) {
				return logEntry;
			}
		}
		throw new VotingException.Error("No Gerrit commit found on branch: " + schedulingCommit.getBranchName());
	}

	/** Checks if a {@link RepositoryLogEntry} is a Gerrit commit. */
	private boolean isGerritCommit(RepositoryLogEntry logEntry) {
		// A revision is required because the review upload is addressed by revision. Entries from
		// other repository connectors are skipped.
		return (logEntry.getRevision() != null) && logEntry.getRepositoryIdentifier().equals(gerritRepositoryConnectorId);
	}

	/**
	 * Calculates the required input for voting on the last patchset in the change's commit history
	 *
	 * @return The voting infos
	 * @throws VotingException      In case of temporary problems like connection problems. The task should be
	 *                              re-scheduled.
	 * @throws StorageException     If the index couldn't be accessed.
	 */
	public GerritVotingInput calculateVotingInput() throws VotingException, StorageException {
		if (!GerritUtils.isGerritBranch(schedulingCommit.getBranchName())) {
			throw new VotingException.Skipped("Commit is not on a gerrit branch");
		}

		RepositoryLogEntry logEntryToVoteOn = getMostRecentGerritCommit();
		String changeNumber = GerritUtils.getChangeNumber(logEntryToVoteOn.getCommit().getBranchName());
		try {
			ChangeInfo changeInfo = gerritRestClient.getChangeDetails(changeNumber);
			MergeRequest mergeRequest = createMergeRequest(logEntryToVoteOn, changeInfo);
			// Merged or abandoned changes are skipped before any findings are computed, which also
			// means only OPEN merge requests reach storeMergeRequest from this path.
			if (mergeRequest.status != EMergeRequestStatus.OPEN) {
				throw new VotingException.Skipped("Commit is already merged/abandoned");
			}

			// The key set is modified below, which assumes the map returned by the client is
			// mutable.
			Set<String> changedFiles = gerritRestClient.getChangedFiles(changeNumber, logEntryToVoteOn.getRevision()).keySet();
			// filter out Gerrit's special files, which are not real files of the change
			changedFiles.remove("/COMMIT_MSG");
			changedFiles.remove("/MERGE_LIST");

			return createReviewInput(mergeRequest, logEntryToVoteOn, changedFiles);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Problem getting data from Gerrit for change: " + changeNumber, e);
		}
	}

	/** Returns {@code true} if the commit to vote on is not the scheduling commit */
	private boolean shouldCommentOnlyCommitDelta(RepositoryLogEntry logEntryToVoteOn) {
		return !logEntryToVoteOn.getCommit().equals(schedulingCommit);
	}

	/** Persists the newly calculated voting input to the index */
	public void persistVotingInput(GerritVotingInput votingInput) throws StorageException {
		MergeBaseInfo mergeBaseInfo = null;
		FindingChurnList findingChurn = new FindingChurnList(votingInput.logEntryToVoteOn.getCommit());
		ImpactedSpecItemsDelta impactedSpecItemsDelta = new ImpactedSpecItemsDelta();

		if (votingInput instanceof GerritVotingInput.WithDelta) {
			GerritVotingInput.WithDelta deltaInput = (GerritVotingInput.WithDelta) votingInput;
			findingChurn.addAddedFindings(deltaInput.filteredFindings.findingsAddedOnBranch);
			mergeBaseInfo = deltaInput.mergeBase;

			// skip spec items delta in case of no project index available
			if (this.indexes.getProjectStorageSystem() != null && this.indexes.getGlobalStorageSystem() != null) {
				// only calculate delta if relevant reference data is present in the current data set
				MergeRequestImpactedSpecItemsCalculatorIndexes indexes = new MergeRequestImpactedSpecItemsCalculatorIndexes(
						deltaInput.lastCommit, deltaInput.mergeBase, this.indexes.getProjectStorageSystem(), this.indexes.getGlobalStorageSystem());
				if (indexes.specItemReferencesPresentInCodeBase()) {
					MergeRequestImpactedSpecItemsCalculator impactedSpecItemCalculator = new MergeRequestImpactedSpecItemsCalculator(
							indexes, new ArrayList<>(deltaInput.changedFiles));
					impactedSpecItemsDelta = impactedSpecItemCalculator.calculateDelta();
				}
			}
		}
		storeMergeRequest(votingInput.mergeRequest, mergeBaseInfo, findingChurn, impactedSpecItemsDelta);
	}

	/** Uploads the finding infos to gerrit */
	public void uploadVotingInput(GerritVotingInput votingInput) throws StorageException, VotingException {
		try {
			ReviewInput reviewInput = createReviewInput(votingInput);
			// An older Gerrit commit with no comments to post is skipped rather than uploaded, so
			// Gerrit does not get a review carrying only a vote.
			if (shouldCommentOnlyCommitDelta(votingInput.logEntryToVoteOn) && !reviewInput.hasComments()) {
				String message = "Commit is empty and we don't have any comments to add. Commenting will be skipped.";
				LOGGER.info(LoggingUtils.INTERACTION, message);
				throw new VotingException.Skipped(message);
			}

			gerritRestClient.uploadReview(votingInput.changeNumber, votingInput.logEntryToVoteOn.getRevision(),
					reviewInput);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Problem uploading review to Gerrit: " + e.getMessage(), e);
		}
	}

	/** Creates the merge request and its meta data which will be stored in the merge request index */
	private MergeRequest createMergeRequest(RepositoryLogEntry logEntryToVoteOn, ChangeInfo changeInfo) {
		MergeRequestIdentifier id = new MergeRequestIdentifier(gerritRepositoryConnectorId, changeInfo.number);
		EMergeRequestStatus status = EMergeRequestStatus.OPEN;
		if ("MERGED".equals(changeInfo.status)) {
			status = EMergeRequestStatus.MERGED;
		} else if ("ABANDONED".equals(changeInfo.status)) {
			status = EMergeRequestStatus.OTHER;
		}
		return new MergeRequest(id, status, StringUtils.getFirstLine(logEntryToVoteOn.getMessage()),
				new MergeRequestProvider.SourceBranchAndCommit(logEntryToVoteOn.getCommit().getBranchName(),
						logEntryToVoteOn.getRevision()),
				changeInfo.branch);
	}

	/** Updates the merge request data indices with the given information */
	private void storeMergeRequest(MergeRequest mergeRequest, @Nullable MergeBaseInfo mergeInfo,
			FindingChurnList findingChurn, ImpactedSpecItemsDelta specItemReferenceDiffs) throws StorageException {
		if (mergeRequest.status == EMergeRequestStatus.OPEN) {
			indexes.mergeRequestIndex.reassociateMergeRequest(mergeRequest);
			indexes.mergeRequestDeltaIndex.updateDelta(mergeRequest.identifier, mergeInfo, findingChurn,
					specItemReferenceDiffs);
		} else {
			// For a merge request that is no longer open, the index entry is removed only if no
			// delta was ever stored for it and the request asks to be removed.
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> delta = indexes.mergeRequestDeltaIndex
					.getDelta(mergeRequest.identifier);
			if (delta.isEmpty() && mergeRequest.shouldBeRemovedFromIndex()) {
				indexes.mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			}
		}
	}

	/** Creates a comment for the blacklisting of the given finding */
	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			FindingBlacklistInfo findingBlacklistInfo, String blackListingEvent) {
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo),
				createCommentRange(finding.getLocation()), false);
	}

	/** Creates a {@link CommentRange} for the given finding location */
	private static CommentRange createCommentRange(ElementLocation location) {
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textLocation = (TextRegionLocation) location;
			return new CommentRange(textLocation.getRawStartLine());
		}
		// Findings without a text region, such as file-level findings, are anchored to line 1.
		return new CommentRange(1);
	}

	/** Formats the optional blacklist info */
	private static String formatBlacklistInfo(FindingBlacklistInfo findingBlacklistInfo) {
		// No blacklist info gives an empty suffix, so the message contains only the event text.
		if (findingBlacklistInfo == null) {
			return "";
		}
		return " by " + findingBlacklistInfo.getUser() + ", rationale: \"" + findingBlacklistInfo.getRationale() + "\"";
	}

	/**
	 * Creates the voting input for the branch that owns the scheduling commit, based on the analyzed commits from the
	 * start of the branch up to the scheduling commit.
	 */
	private GerritVotingInput createReviewInput(MergeRequest mergeRequest, RepositoryLogEntry logEntryToVoteOn,
			Set<String> changedFiles) throws StorageException, VotingException {
		List<ParentedCommitDescriptor> commitsOnBranch = indexes.commitDescriptorIndex
				.getCommits(getCommitsOnReviewedBranch());
		// The set of analyzed commits on the branch can be empty; then a default vote is used.
		if (commitsOnBranch.isEmpty()) {
			LOGGER.warn("No analyzed commits found on branch "
					+ schedulingCommit.getBranchName() + ". Falling back to default +1 vote.");
			return new GerritVotingInput.WithReviewInput(mergeRequest, logEntryToVoteOn,
					new ReviewInput(reviewLabel, EGerritReviewVote.RECOMMEND, Collections.emptyList(),
							"Melnevo Review: No changes present in Melnevo analysis scope."));
		}
		ParentedCommitDescriptor firstCommit = commitsOnBranch.get(0);
		// Commits are sorted ascending, so index 0 is the first commit on the branch. If it has no
		// parent, a commit one timestamp step earlier on the same branch is used as the merge
		// base.
		CommitDescriptor mergeBaseCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());
		Optional<ParentedCommitDescriptor> optionalLastCommit = GerritUtils.getLastRealCommitOnBranch(commitsOnBranch,
				indexes.repositoryLogIndex);
		ParentedCommitDescriptor lastCommit = optionalLastCommit
				.orElseThrow(() -> new VotingException.Error("No viable commit found!"));
		RepositoryLogEntry logEntryForLastCommit = indexes.repositoryLogIndex.getEntry(lastCommit);
		MergeBaseInfo mergeBase = new MergeBaseInfo(mergeBaseCommit, mergeBaseCommit, firstCommit, commitsOnBranch);
		// Determine number of affected spec items
		Integer numberOfAffectedSpecItems = null;
		if (VotingConnectorUtils.projectHasRequirementsConnector(indexes.metaIndex, LOGGER)) {
			// Skip spec item calculation in case of no project index availability
			if (indexes.getProjectStorageSystem() != null) {
				numberOfAffectedSpecItems = VotingConnectorUtils
						.determineImpactedSpecItemDelta(mergeBase, schedulingCommit, indexes.getProjectStorageSystem(),
								indexes.getGlobalStorageSystem())
						.size();
			}
		}

		FilteredFindings filteredFindings = filterFindings(commitsOnBranch, changedFiles);

		return new GerritVotingInput.WithDelta(mergeRequest, changedFiles, filteredFindings, logEntryToVoteOn,
				mergeBase, lastCommit, logEntryForLastCommit, numberOfAffectedSpecItems);
	}

	/** Creates the review input from the voting info */
	private ReviewInput createReviewInput(GerritVotingInput input) throws StorageException, VotingException {
		if (input instanceof GerritVotingInput.WithReviewInput) {
			return ((GerritVotingInput.WithReviewInput) input).reviewInput;
		}

		GerritVotingInput.WithDelta votingInput = CCSMAssert.checkedCast(input, GerritVotingInput.WithDelta.class);

		// The change is skipped if no file it touches passes the include/exclude patterns, even
		// when findings exist.
		if (!CollectionUtils.anyMatch(votingInput.changedFiles, includeExcludePatterns::isIncluded)) {
			throw new VotingException.Skipped("Gerrit change does not affect included files");
		}

		String mergeRequestLink = createMergeRequestDetailsLink(votingInput);
		// The vote is computed before the blacklisting branch, so a blacklisting upload posts the
		// same vote as a regular analysis would.
		EGerritReviewVote gerritVote = evaluateFindings(votingInput.filteredFindings.findingsRelevantForVotes);
		if (isUploadForBlacklistingEvent()) {
			return createReviewInputForBlacklisting(votingInput.logEntryForLastCommit, mergeRequestLink, gerritVote);
		}
		// When voting on an older Gerrit commit than the scheduling commit, comments are limited
		// to findings that the scheduling commit itself added. The vote was already computed above
		// from the full branch set, so it is not affected by this filter.
		if (shouldCommentOnlyCommitDelta(input.logEntryToVoteOn)) {
			// filter all findings that were not added in the scheduling commit
			filterFindingsToSchedulingCommit(votingInput.filteredFindings);
		}
		List<TrackedFinding> findingsRelevantForComments = votingInput.filteredFindings.findingsRelevantForComments;
		// The comment limit is checked against the filtered comment findings. It only adds a
		// warning line to the message; all comments are still generated.
		boolean exceedsCommentLimit = findingsRelevantForComments.size() > votingInput.commentsLimit;

		List<IReviewComment> reviewComments = reviewCommentEngine.getReviewComments(findingsRelevantForComments);

		CommitVotingTriggerBase.logCommentedFindingsForCommit(schedulingCommit, findingsRelevantForComments);

		String gerritMessage = formatGerritMessage(
				StringUtils.emptyIfNull(votingInput.logEntryForLastCommit.getMessage()),
				votingInput.numberOfAffectedSpecItems, "", mergeRequestLink, exceedsCommentLimit,
				findingsRelevantForComments.size());

		return new ReviewInput(reviewLabel, gerritVote, createComments(reviewComments), gerritMessage);
	}

	/** Filters the findings to the added ones for the current commit */
	private void filterFindingsToSchedulingCommit(FilteredFindings filteredFindings) throws StorageException {
		FindingChurnList churn = indexes.findingChurnListIndex.getEntry(schedulingCommit);
		// With no churn entry for the scheduling commit, nothing counts as added there, so every
		// comment and vote finding is removed.
		if (churn == null) {
			filteredFindings.applyFilter(findings -> false);
			return;
		}
		HashSet<String> addedFindingIds = new HashSet<>(CollectionUtils.map(churn.getAddedFindings(), TrackedFinding::getId));
		filteredFindings.applyFilter(finding -> addedFindingIds.contains(finding.getId()));
	}

	/** Returns {@code true} if this is upload for blacklisting event, {@link #findingBlacklistEventString}. */
	private boolean isUploadForBlacklistingEvent() {
		return !StringUtils.isEmpty(findingBlacklistEventString);
	}

	/**
	 * Creates a {@link ReviewInput} for the blacklisting of a finding. Makes the assumption that
	 * {@link #isUploadForBlacklistingEvent()} returns {@code true}.
	 */
	private ReviewInput createReviewInputForBlacklisting(RepositoryLogEntry logEntryForLastCommit,
			String linkToDeltaPerspective, EGerritReviewVote gerritVote) throws StorageException {
		FindingBlacklistEvent findingBlacklistEvent = FindingBlacklistEvent.fromString(findingBlacklistEventString);
		String blacklistedFindingId = findingBlacklistEvent.getFindingId();

		TrackedFinding blackListedFinding = trackedFindingsByIdIndex.getValue(blacklistedFindingId);
		if (blackListedFinding == null) {
			throw new StorageException("Could not retrieve finding " + blacklistedFindingId);
		}
		FindingBlacklistInfo blacklistInfo = findingBlacklistEvent
				.getBlacklistInfo()
				.orElse(null);
		String blackListingEventMessage = findingBlacklistEvent.getCommitMessage();

		CommentInput blackListComment = createBlacklistingComment(blackListedFinding, blacklistInfo,
				blackListingEventMessage);

		// A numberOfFindings of -1 is never printed, because the comment limit flag is false here.
		String blackListMessage = formatGerritMessage(StringUtils.emptyIfNull(logEntryForLastCommit.getMessage()), null,
				" (" + blackListingEventMessage + formatBlacklistInfo(blacklistInfo) + ")", linkToDeltaPerspective, false, -1);

		return new ReviewInput(reviewLabel, gerritVote, blackListComment, blackListMessage);
	}

	/** Filters the findings based on what will be voted/commented on and the configuration */
	private FilteredFindings filterFindings(List<ParentedCommitDescriptor> commitsOnBranch, Set<String> changedFiles) throws StorageException {
		List<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsOnBranch);
		// Skip findings in files that were not reported as changed by Gerrit.
		findingsAddedOnBranch.removeIf(finding -> {
			if (!changedFiles.contains(finding.getLocation().getUniformPath())) {
				LOGGER.warn("Wanted to vote for finding '" + finding.getId() +
						"' in file '" + finding.getLocation().getUniformPath() +
						"' but that file was not actually changed in " +
						schedulingCommit.toString());
				return true;
			}
			return false;
		});
		// Only keep findings in files that still exist after the commits on the branch.
		Set<String> existingPaths = calculateFilesInPatchset(commitsOnBranch);
		findingsAddedOnBranch.removeIf(finding -> !existingPaths.contains(finding.getLocation().getUniformPath()));

		FilteredFindings filteredFindings = new FilteredFindings(findingsAddedOnBranch, gerritConfigurationParameters);
		filteredFindings.applyFilter(finding -> includeExcludePatterns.isIncluded(finding.getLocation().getUniformPath()));
		// If reading the blacklist fails, the result is an empty set and no finding is filtered
		// out as blacklisted.
		Collection<String> blacklistedIds = getBlacklistedIds();
		filteredFindings.applyFilter(finding -> !blacklistedIds.contains(finding.getId()));
		return filteredFindings;
	}

	/** Aggregates all files that exist in the current patch set */
	private Set<String> calculateFilesInPatchset(List<ParentedCommitDescriptor> commitsOnBranch) throws StorageException {
		Set<String> existingPaths = new HashSet<>();
		for (var commit : commitsOnBranch) {
			List<RepositoryLogFileEntry> entries = indexes.repositoryLogFileIndex.getEntriesByCommit(commit);
			ElementHistoryIndex historyIndex = indexes.openElementHistoryIndex(commit);
			// The history information is what turns moves into ORIGIN_CHANGE entries, so the old
			// path can be removed and the new one added.
			List<RepositoryLogFileHistoryEntry> augmentedEntries = RepositoryLogFileUtils
					.augmentWithHistoryInformation(entries, historyIndex);
			for (RepositoryLogFileHistoryEntry repositoryLogFileHistoryEntry : augmentedEntries) {
				switch (repositoryLogFileHistoryEntry.getChangeType()) {
				case DELETE:
					existingPaths.remove(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				case ORIGIN_CHANGE:
					existingPaths.remove(repositoryLogFileHistoryEntry.getOriginPath());
					existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				case ADD:
				case EDIT:
					existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				}
			}
		}
		return existingPaths;
	}

	/** Holds the findings to be commented plus additional helper objects */
	static class FilteredFindings {

		/** All findings added on the branch */
		private final List<TrackedFinding> findingsAddedOnBranch;
		/** Findings relevant for the voting */
		private final List<TrackedFinding> findingsRelevantForVotes;
		/** Findings to be commented on */
		private final List<TrackedFinding> findingsRelevantForComments;

		private FilteredFindings(List<TrackedFinding> findingsAddedOnBranch,
				GerritConfigurationParameters gerritConfigurationParameters) {
			this.findingsAddedOnBranch = findingsAddedOnBranch;
			// The comment list and the vote list are built as separate lists, so filters applied
			// later change both of them but never the full list of findings added on the branch.
			this.findingsRelevantForComments = calculateRelevantFindings(findingsAddedOnBranch, gerritConfigurationParameters.isIgnoreYellowFindingsForCommentsEnabled);
			this.findingsRelevantForVotes = calculateRelevantFindings(findingsAddedOnBranch, gerritConfigurationParameters.isIgnoreYellowFindingsForVotesEnabled);
		}

		/** Filters all yellow findings if that option is enabled in the gerrit configuration */
		private static List<TrackedFinding> calculateRelevantFindings(List<TrackedFinding> findings, boolean ignoreYellow) {
			// With ignoreYellow off, every finding is kept. With it on, only RED findings are
			// kept, so other assessments are dropped as well as yellow.
			return findings.stream()
					.filter(finding -> !ignoreYellow || finding.getAssessment() == ETrafficLightColor.RED)
					.collect(Collectors.toList());
		}

		/**
		 * Applies the given predicate to all the comment and vote findings and removes the findings where the predicate
		 * does not hold
		 */
		private void applyFilter(Predicate<TrackedFinding> filterPredicate) {
			findingsRelevantForVotes.removeIf(finding -> !filterPredicate.test(finding));
			findingsRelevantForComments.removeIf(finding -> !filterPredicate.test(finding));
		}
	}


	/** Builds list of {@link CommentInput}s from the given comment contents if comments are enabled */
	private Collection<CommentInput> createComments(List<IReviewComment> reviewComments) {
		// With detailed line comments turned off, the review carries no comments. In that case an
		// older Gerrit commit is then always skipped in uploadVotingInput.
		if (!gerritConfigurationParameters.isDetailedLineCommentsEnabled) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(reviewComments, CommentInput::new);
	}

	/** Builds the summary message that will be posted in the review. */
	private static String formatGerritMessage(String commitMessage, @Nullable Integer affectedSpecItems,
			String updateReason, String linkToDeltaPerspective, boolean exceedsCommentLimit,
			int numberOfFindings) {
		// Keeps only the commit subject: everything from the first blank line on is dropped.
		// Without DOTALL "." stops at a newline, so a body whose lines are separated by single
		// newlines stays after a blank line; the truncation below still caps the result at 100
		// characters.
		commitMessage = commitMessage.replaceAll("\\n\\n.*", "");

		commitMessage = commitMessage.trim();

		commitMessage = StringUtils.truncateWithThreeDots(commitMessage, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT);

		StringBuilder builder = new StringBuilder();

		builder.append("Melnevo Review for Commit: \"").append(commitMessage).append('"').append(updateReason)
				.append("\n\n");

		if (affectedSpecItems != null) {
			// Uses the singular "item" for 0 or 1, as in "0 affected specification item", and
			// "items" only above 1.
			String itemOrItems = affectedSpecItems > 1 ? "items" : "item";
			builder.append("* ").append(affectedSpecItems).append(" affected specification ").append(itemOrItems)
					.append("\n");
		}

		if (exceedsCommentLimit) {
			builder.append(String.format(LINE_COMMENT_LIMIT_WARNING, numberOfFindings)).append("\n");
		}

		builder.append("* see ").append(linkToDeltaPerspective).append(" for findings and details");

		return builder.toString();
	}

	/**
	 * @return The sorted commits on the current branch the {@link GerritAnalysisResultUploader#schedulingCommit} is
	 * on, up to and including the scheduling commit
	 */
	private List<CommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = schedulingCommit.getBranchName();
		// Timestamp 0 as the start makes the range cover the whole branch history up to and
		// including the scheduling commit.
		List<CommitDescriptor> commitsOnBranch = indexes.commitDescriptorIndex.getAllCommitsOnBranchBetweenInclusive(new CommitDescriptor(branchName, 0L), schedulingCommit);
		CollectionUtils.sort(commitsOnBranch);
		return commitsOnBranch;
	}

	/** Evaluates whether the relevant findings will give +1 or -1 */
	private EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		// With voting disabled, NO_SCORE is returned whatever the findings are.
		if (!gerritConfigurationParameters.isVotingEnabled) {
			return EGerritReviewVote.NO_SCORE;
		}

		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/**
	 * Looks through the finding churn index to get all the findings added in the given commits. Returns all findings
	 * that haven't been removed in one of the later commits.
	 */
	private List<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		List<FindingChurnList> findingChurns = indexes.findingChurnListIndex.getEntries(commitsForBranch);
		// A null result means no churn data, which gives an empty list. That list is immutable,
		// which works for the removeIf calls in filterFindings only because they remove nothing
		// from it.
		if (findingChurns == null) {
			return Collections.emptyList();
		}

		return aggregateFindings(findingChurns);
	}

	/** Returns the URL to "merge request details" perspective */
	private String createMergeRequestDetailsLink(GerritVotingInput.WithDelta votingInput) {
		return linkProvider.createMergeRequestDetailsLink(votingInput.mergeRequest.identifier);
	}

	/**
	 * Aggregates the findings added and removed in the given churns, with the ID as the aggregated key.
	 *
	 * @param findingChurns Churns of commit changes
	 */
	private List<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) throws StorageException {
		// Replays the churns in the order given, so a finding added in one commit and removed in a
		// later one drops out. A finding removed and then added again survives. Entries without a
		// churn list are skipped.
		Set<String> findingIds = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingChurn.getAddedFindings().forEach(addedFinding -> findingIds.add(addedFinding.getId()));
			findingChurn.getRemovedFindings().forEach(removedFinding -> findingIds.remove(removedFinding.getId()));
		}
		// Freezes the iteration order of the set once, so the lookups in both tracked-finding
		// indexes below are made with the same id order.
		List<String> orderedFindingIds = new ArrayList<>(findingIds);
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getValues(orderedFindingIds);
		// Take over the birth commits of findings already present in the previously voted patch set
		if (trackedFindingsByIdIndexForPreviouslyVotedPatchSet == null) {
			return findings;
		}
		List<TrackedFinding> previouslyCommentedFindings = trackedFindingsByIdIndexForPreviouslyVotedPatchSet
				.getValues(orderedFindingIds);
		return updateBirthCommits(previouslyCommentedFindings, findings);
	}

	/** Updates the birth commits of the new findings to the ones from the previous index values */
	private static List<TrackedFinding> updateBirthCommits(List<TrackedFinding> previouslyCommentedFindings,
			List<TrackedFinding> findings) {
		List<TrackedFinding> updatedFindings = new ArrayList<>(findings.size());
		// Pairs the two lists by position, which works because both were read with the same
		// ordered id list. A finding that is unknown in the previously voted patch set comes back
		// as null there and is kept unchanged.
		CollectionUtils.forEach(previouslyCommentedFindings, findings, (oldFinding, newFinding) -> {
			if (oldFinding == null) {
				updatedFindings.add(newFinding);
				return;
			}
			// Takes the birth commit from the previously voted patch set so that a finding already
			// reported on an earlier patch set keeps its original birth commit.
			TrackedFinding trackedFinding = TrackedFinding.Builder.from(newFinding)
					.withBirthCommit(oldFinding.getBirthCommit())
					.build();
			updatedFindings.add(trackedFinding);
		});
		return updatedFindings;
	}

	/** Returns the set of ids of blacklisted findings */
	private Set<String> getBlacklistedIds() {
		try {
			return new HashSet<>(indexes.findingBlacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}
}
