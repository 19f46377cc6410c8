package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedRequirementsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedRequirementsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedRequirementsCalculatorIndexes;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for voting triggers that evaluate merge requests. */
public abstract class MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest>
		extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	/** Emoji for findings of severity yellow. */
	protected static final String YELLOW_FINDING_EMOJI = ":warning: ";

	/** Emoji for findings of severity red. */
	protected static final String RED_FINDING_EMOJI = ":no_entry: ";

	/** Provides access to all known merge requests of the analyzed repository. */
	private MergeRequestIndex mergeRequestIndex;

	/** Provides access to all commit descriptor from commits of the analyzed repository. */
	private CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Provides access to the delta generated for a merge request (assessment color and number of findings added,
	 * removed, modified).
	 */
	private MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/** Provides merge requests for the configured source control platform. */
	private MergeRequestProvider<PlatformSpecificMergeRequest> mergeRequestProvider;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The base indexes are opened first, then the merge request, delta and commit descriptor
		// indexes that calculateVotingInput and persistVotingInput use.
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = (MergeRequestIndex) openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = (MergeRequestDeltaIndex) openIndexInProject(MergeRequestDeltaIndex.class);
		commitDescriptorIndex = (CommitDescriptorIndex) openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException {
		// A new provider is made for each scheduling run, so it uses the connector settings of
		// that run.
		this.mergeRequestProvider = createMergeRequestProvider(schedulingParameters);
	}

	/** Creates a merge request provider for the configured source control platform. */
	protected abstract MergeRequestProvider<PlatformSpecificMergeRequest> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException;

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// Only log entries whose revision maps to a known merge request trigger a vote.
		return mergeRequestIndex.getMergeRequest(repositoryLogEntry.getRevision()).isPresent();
	}

	@Override
	protected MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		// isRelevantLogEntry has already filtered on this lookup, so a miss here means the index
		// changed in between, and it is reported as a storage error.
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(schedulingParams.latestLogForConnector.getRevision())
				.orElseThrow(() -> new StorageException("No merge request found for revision: "
						+ schedulingParams.latestLogForConnector.getRevision()));

		// Checked before any delta is computed, so closed or merged requests are skipped without
		// expensive analysis.
		checkWhetherMergeRequestIsStillOpen(mergeRequest);

		// Both sides use the latest analyzed commit of each branch, not the commit that triggered
		// this run.
		Optional<CommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequest.targetBranch)
				.map(CommitDescriptor::new);

		String sourceBranchName = schedulingParams.latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex.getLatestCommitForBranch(sourceBranchName)
				.map(CommitDescriptor::new);

		// A branch with no analyzed commit aborts with a StorageException rather than voting on
		// partial data.
		return calculateVotingInput(schedulingParams, mergeRequest,
				sourceCommit.orElseThrow(exceptionForMissingCommit(sourceBranchName, "source")),
				targetCommit.orElseThrow(exceptionForMissingCommit(mergeRequest.targetBranch, "target")));
	}

	/**
	 * Checks whether the merge request is still open according to its most recent state in the source system. In case
	 * it isn't but the commit has been associated with the merge request by the connector of the commit trigger base, a
	 * {@link VotingException.Skipped} exception is thrown.
	 */
	private void checkWhetherMergeRequestIsStillOpen(MergeRequest mergeRequest)
			throws StorageException, VotingException {
		try {
			// Asks the platform for the current state, because the index entry may be stale.
			PlatformSpecificMergeRequest platformMergeRequest = mergeRequestProvider.getPlatformMergeRequest(mergeRequest.identifier.id);
			MergeRequest updatedMergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);
			// Any status other than OPEN removes the request from the index, so later log entries
			// for it are no longer relevant, and the vote is skipped.
			if (updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				throw new VotingException.Skipped("Merge request " + mergeRequest.identifier + " is no longer open.");
			}
		} catch (ServiceCallException e) {
			// Platform errors become a VotingException.Error and the index is left unchanged.
			throw new VotingException.Error("Could not check whether merge request " + mergeRequest.identifier +
					" is still open", e);
		}
	}

	/**
	 * Compute all information necessary to conduct a vote for the given merge request and source/target commit.
	 *
	 * @throws StorageException if parts of the voting could not be performed due to a internal storage exception.
	 */
	private MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams,
			MergeRequest mergeRequest, CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException {
		// The merge base must exist, because both the finding delta and the requirements delta are
		// measured from it.
		MergeBaseInfo mergeBase = determineMergeBase(sourceCommit, targetCommit);

		FindingDelta findingsDelta = determineFindingDelta(mergeBase, sourceCommit, targetCommit);
		ImpactedRequirementsDelta impactedRequirementsDelta = determineImpactedRequirementsDelta(mergeBase,
				sourceCommit);
		// The summary delta is kept whole. The filtered copy opens the excluded-finding index once
		// per category, all read at the head of the source branch.
		FindingDelta relevantFindingsDelta = FindingDelta.createWithoutSummary(
				removeExcludedFindings(findingsDelta.getAddedFindings(), sourceCommit.getBranchName()),
				removeExcludedFindings(findingsDelta.getFindingsInChangedCode(), sourceCommit.getBranchName()),
				removeExcludedFindings(findingsDelta.getRemovedFindings(), sourceCommit.getBranchName()));

		return new MergeRequestAnnotationInput(findingsDelta, relevantFindingsDelta,
				isIgnoreYellowFindingsForVotesEnabled(schedulingParams.connector),
				isIgnoreYellowFindingsForCommentsEnabled(schedulingParams.connector), sourceCommit, targetCommit,
				mergeBase, mergeRequest, impactedRequirementsDelta);
	}

	/**
	 * Creates an instance of {@link StorageException} that indicates that we cannot vote for a commit because its
	 * branch has not been analyzed.
	 */
	private static Supplier<StorageException> exceptionForMissingCommit(String branchName, String branchType) {
		return () -> new StorageException(
				"Didn't vote because " + branchType + " branch " + branchName + " is not analyzed.");
	}

	/**
	 * Given a source and target commit, detects the merge base.
	 *
	 * @throws StorageException if no common ancestor commit could be found.
	 */
	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException {
		// An empty result means the two histories share no known ancestor.
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit,
				targetCommit, commitDescriptorIndex);
		return resolvedMergeParentInfo
				.orElseThrow(() -> new StorageException("Could not find a common ancestor commit for " + sourceCommit +
						" and " +
						targetCommit + ". Maybe the analyzed history is too short?"));
	}

	private ImpactedRequirementsDelta determineImpactedRequirementsDelta(MergeBaseInfo mergeBaseInfo,
			CommitDescriptor sourceCommit) throws StorageException {
		MergeRequestImpactedRequirementsCalculatorIndexes mergeRequestImpactedRequirementsCalculatorIndexes = new MergeRequestImpactedRequirementsCalculatorIndexes(
				sourceCommit, mergeBaseInfo.getMergeBase(), openProjectStorageSystem());
		// Skips the log file scan when the code base has no requirement references, and returns an
		// empty delta.
		if (!mergeRequestImpactedRequirementsCalculatorIndexes.requirementReferencesPresentInCodeBase()) {
			return new ImpactedRequirementsDelta();
		}
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils.determineRepositoryLogFileEntriesInMergeRequest(
				(RepositoryLogIndex) openIndexInProject(RepositoryLogIndex.class),
				(RepositoryLogFileIndex) openIndexInProject(RepositoryLogFileIndex.class), mergeBaseInfo);
		// A file touched by several commits is listed once.
		List<String> affectedUniformPaths = logFileEntries.stream()
				.map(RepositoryLogFileEntry::getUniformPath)
				.distinct()
				.collect(Collectors.toList());
		MergeRequestImpactedRequirementsCalculator mergeRequestImpactedRequirementsCalculator = new MergeRequestImpactedRequirementsCalculator(
				mergeRequestImpactedRequirementsCalculatorIndexes, affectedUniformPaths);
		return mergeRequestImpactedRequirementsCalculator.calculateDelta();
	}

	private FindingDelta determineFindingDelta(MergeBaseInfo mergeBase, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit)
			throws StorageException {

		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getProjectName());
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(getProjectId(), projectStorageSystem,
				indexLayer);
		return MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new BasicFindingsFilterSettings(), calculationInfo, mergeBase);
	}

	/**
	 * Removes all findings from the list of findings that were found to be excluded in the {@link
	 * FindingBlacklistIndex}.
	 */
	private List<TrackedFinding> removeExcludedFindings(List<TrackedFinding> findings, String branchName)
			throws StorageException {
		// Exclusions are read at the head of the source branch, so exclusions made on the merge
		// request branch count.
		FindingBlacklistIndex blacklistIndex = (FindingBlacklistIndex) openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(branchName));

		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex
				.getValues(CollectionUtils.map(findings, TrackedFinding::getId));
		// getValues may return null for findings with no exclusion entry, so nulls are filtered
		// out before the ids are collected.
		Set<String> blacklistedIds = new HashSet<>(
				CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull, FindingBlacklistInfo::getFindingId));

		return CollectionUtils.filter(findings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	@Override
	protected void persistVotingInput(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException {
		// Keyed by the source commit, but filled from the full delta without exclusions, so
		// excluded findings are still stored.
		FindingChurnList findingChurnList = new FindingChurnList(input.sourceCommit);

		findingChurnList.addAddedFindings(input.findingsDelta.getAddedFindings());
		findingChurnList.addRemovedFindings(input.findingsDelta.getRemovedFindings());
		findingChurnList.addFindingsInChangedCode(input.findingsDelta.getFindingsInChangedCode());

		mergeRequestDeltaIndex.updateDelta(input.mergeRequest.identifier, input.mergeBase, findingChurnList,
				input.impactedRequirementsDelta);
	}

	@Override
	protected void performVoting(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, VotingException {
		try {
			// The vote comes before the comments. A service failure in voting means no comments
			// are posted.
			addVoteToMergeRequest(schedulingParams, input);
			annotateMergeRequestWithComments(schedulingParams, input);
		} catch (ServiceCallException e) {
			throw new VotingException.Error("Could not annotate merge request", e);
		}

	}

	private void addVoteToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		if (!shouldVoteOnMergeRequest(schedulingParams.connector)) {
			return;
		}

		createCommitStatus(schedulingParams, input);
	}

	/** Returns whether voting on merge requests should be enabled or not based on the connector configuration. */
	protected boolean shouldVoteOnMergeRequest(ConnectorConfiguration connector) {
		return isVotingEnabled(connector);
	}

	protected abstract void createCommitStatus(SchedulingParameters parameters, MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException;

	/**
	 * Adds inline comments for the added findings of the merge request to the corresponding merge request, informing
	 * about the findings and referring to the respective lines of code.
	 */
	protected void annotateMergeRequestWithComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return;
		}

		CommitDescriptor sourceCommit = input.sourceCommit;
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				sourceCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				isCommentAggregationEnabled(schedulingParams.connector), reviewCommentTriggerParameters);
		List<TrackedFinding> addedFindingsForVoting = input.getAddedFindingsForLineComments();
		List<IReviewComment> reviewComments = ReviewCommentEngine.create(reviewCommentTriggerParameters,
						findingClusterStrategy, repositoryPathView, sourceCommit,
						schedulingParams.linkProvider)
				.getReviewComments(addedFindingsForVoting);
		logCommentedFindingsForCommit(sourceCommit, addedFindingsForVoting);
		addInlineComments(schedulingParams, input, reviewComments);
	}

	/** Adds the given review comments to the merge request (as inline comments). */
	protected abstract void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments) throws StorageException, ServiceCallException;

	/** Returns the repository name as defined in the connector configuration. */
	public static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue("Repository name");
	}

	/**
	 * Updates the description of a merge request such that it contains a section displaying Melnevo badges. Does not
	 * change the original portions of the description.
	 *
	 * @param updateDescription consumer that will be called with the new description for the MR, to update it on the
	 *                          server
	 */
	protected static void updateDescription(String oldDescription, String melnevoBadges, String startMarker,
			String endMarker, boolean badgeAtTopPosition,
			CollectionUtils.ConsumerWithException<String, ServiceCallException> updateDescription)
			throws ServiceCallException {
		// A missing description is treated as empty, so a badge section can still be added.
		if (oldDescription == null) {
			oldDescription = "";
		}
		// DOTALL with a greedy .* removes everything from the first start marker to the last end
		// marker, across lines, plus trailing whitespace. Markers are trimmed and quoted, so regex
		// characters in them are matched literally.
		String oldDescriptionWithRemovedBadge = Pattern
				.compile(
						Pattern.quote(startMarker.trim()) + ".*" +
								Pattern.quote(endMarker.trim()) + "\\s*",
						Pattern.DOTALL)
				.matcher(oldDescription)
				.replaceAll("");

		String newDescription = getMergeRequestDescriptionWithBadge(oldDescriptionWithRemovedBadge.trim(),
				startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker, badgeAtTopPosition);
		// Compared after trimming, so whitespace-only differences cause no server update.
		// Re-running with unchanged badges does not call the consumer.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	/**
	 * Modifies the given description of a merge request to add the given badges markdown at the top or at the bottom.
	 */
	private static String getMergeRequestDescriptionWithBadge(String description, String melnevoBadgesWithMarkers,
			boolean badgeAtTopPosition) {
		if (badgeAtTopPosition) {
			return melnevoBadgesWithMarkers + "\n\n" + description;
		}
		return description + "\n\n" + melnevoBadgesWithMarkers;
	}

	/** Creates the markdown text of the given list of {@link IReviewComment}s. */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments) {
		return createInlineCommentMarkdownContent(reviewComments, true);
	}

	/** Creates the markdown text of the given list of {@link IReviewComment}s. */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments,
			boolean emojiSupport) {
		StringBuilder builder = new StringBuilder();
		for (IReviewComment reviewComment : reviewComments) {
			// Anything not YELLOW gets the red emoji. isMelnevoComment relies on these same
			// prefixes to recognise its own comments.
			if (emojiSupport) {
				if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
					builder.append(YELLOW_FINDING_EMOJI);
				} else {
					builder.append(RED_FINDING_EMOJI);
				}
			}
			// Two trailing spaces before the newline make a markdown hard line break between
			// comments.
			builder.append(reviewComment.getMarkdownText()).append("  \n");
		}
		return builder.toString();
	}

	/** Returns true if the body starts with an emoji that was used by Melnevo for inline/line comments. */
	public static boolean isMelnevoComment(String commentText) {
		// Only the emoji prefix marks a comment as Melnevo's, so a user comment starting with
		// the same emoji is also matched.
		return commentText != null &&
				StringUtils.startsWithOneOf(commentText, RED_FINDING_EMOJI, YELLOW_FINDING_EMOJI);
	}

	@Override
	public Set<String> getReadStores() {
		return CollectionUtils.unionSet(super.getReadStores(),
				CollectionUtils.asHashSet("commit-descriptors"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Declares the merge request and delta stores this trigger writes through
		// removeMergeRequest and updateDelta.
		return CollectionUtils.unionSet(super.getWriteStores(),
				CollectionUtils.asHashSet("merge-request-delta", "merge-requests"));
	}
}
