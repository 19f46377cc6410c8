package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This trigger votes for a merge request and adds comments and badges to it with a summary of findings new in the merge
 * request.
 */
public abstract class MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest>
		extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	/** The emoji to indicate yellow findings. */
	protected static final String YELLOW_FINDING_EMOJI = "&#9888; ";

	/** The emoji to indicate red findings. */
	protected static final String RED_FINDING_EMOJI = "&#9940; ";

	private MergeRequestIndex mergeRequestIndex;

	private MergeRequestDeltaIndex mergeRequestDeltaIndex;

	private MergeRequestProvider<PlatformSpecificMergeRequest> mergeRequestProvider;

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = openIndexInProject(MergeRequestDeltaIndex.class);
	}

	@Override
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException {
		mergeRequestProvider = createMergeRequestProvider(schedulingParameters);
	}

	/**
	 * Initializes the {@link MergeRequestProvider} for the current merge request.
	 */
	protected abstract MergeRequestProvider<PlatformSpecificMergeRequest> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException;

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		return mergeRequestIndex.getMergeRequest(repositoryLogEntry.getRevision()).isPresent();
	}

	@Override
	protected MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(schedulingParams.latestLogForConnector.getRevision())
				.orElseThrow(() -> new StorageException(
						"No merge request found for revision: " + schedulingParams.latestLogForConnector.getRevision()));
		// The platform is queried on every run, so a closed or merged request is skipped even when
		// the index still lists it as open.
		mergeRequest = updateMergeRequestIfNeeded(mergeRequest);

		Optional<CommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequest.targetBranch).map(CommitDescriptor::new);

		// The source branch comes from the scheduling commit, while the target branch comes from
		// the merge request itself.
		String sourceBranchName = schedulingParams.latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex
				.getLatestCommitForBranch(sourceBranchName).map(CommitDescriptor::new);

		// The source commit is resolved before the target commit, so a missing source branch is
		// reported first; either missing branch aborts the vote with a StorageException.
		return calculateVotingInput(schedulingParams, mergeRequest,
				sourceCommit.orElseThrow(exceptionForMissingCommit(sourceBranchName, "source")),
				targetCommit.orElseThrow(exceptionForMissingCommit(mergeRequest.targetBranch, "target")));
	}

	@SuppressWarnings("unchecked")
	private MergeRequest updateMergeRequestIfNeeded(MergeRequest mergeRequest)
			throws StorageException, VotingException {
		try {
			PlatformSpecificMergeRequest platformMergeRequest = mergeRequestProvider
					.getPlatformMergeRequest(mergeRequest.identifier.id);

			MergeRequest updatedMergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);

			// Removal from the index happens before the open check, so a request that must be
			// dropped is dropped even though the run then ends as skipped.
			if (updatedMergeRequest.shouldBeRemovedFromIndex()) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			}

			// Skipping on a closed request is signalled by VotingException.Skipped rather than by
			// returning, so no vote or comment is written for it.
			if (updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
				throw new VotingException.Skipped("Merge request " +
						mergeRequest.identifier + " is no longer open.");
			}

			// Equality with the indexed copy avoids a needless reassociate write on each run.
			if (mergeRequest.equals(updatedMergeRequest)) {
				// mr did not change, no need to update
				return mergeRequest;
			}

			mergeRequestIndex.reassociateMergeRequest(updatedMergeRequest);

			return updatedMergeRequest;
		} catch (ServiceCallException e) {
			LOGGER.error(LoggingUtils.INTERACTION, "Could not check whether merge request " +
					mergeRequest.identifier + " is still open: " + e
					.getMessage(), e);
			throw new VotingException.Error("Could not check the state of the merge request "
					+ mergeRequest.identifier + " in the ccp.", e);
		}
	}

	private MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParameters,
			MergeRequest mergeRequest, CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws StorageException {
		String repositoryIdentifier = schedulingParameters.connector.getIdentifier();
		// The merge base must be known first: both the finding delta and the spec item delta are
		// measured against it.
		MergeBaseInfo mergeBase = determineMergeBase(sourceCommit, targetCommit, repositoryIdentifier);
		FindingDelta findingsDelta = determineFindingDelta(mergeBase, sourceCommit, targetCommit, repositoryIdentifier);

		ImpactedSpecItemsDelta impactedSpecItemsDelta = VotingConnectorUtils
				.determineImpactedSpecItemDelta(mergeBase, sourceCommit, openProjectStorageSystem(),
						openGlobalStorageSystem());

		IncludeExcludeAntPatternSupport voteIncludeExcludePattern = getVoteIncludeExcludePatterns(
				schedulingParameters.connector);

		// Only the relevant delta is filtered by blacklist and vote patterns; the unfiltered delta
		// is kept alongside it and is the one that gets persisted.
		FindingDelta relevantFindingsDelta = FindingDelta
				.createWithoutSummary(
						removeExcludedFindings(findingsDelta.getAddedFindings(), sourceCommit.getBranchName(),
								voteIncludeExcludePattern),
						removeExcludedFindings(findingsDelta.getFindingsInChangedCode(), sourceCommit.getBranchName(),
								voteIncludeExcludePattern),
						removeExcludedFindings(findingsDelta.getRemovedFindings(), sourceCommit.getBranchName(),
								voteIncludeExcludePattern)
				);

		return new MergeRequestAnnotationInput(findingsDelta, relevantFindingsDelta,
				isIgnoreYellowFindingsForVotesEnabled(schedulingParameters.connector),
				isIgnoreYellowFindingsForCommentsEnabled(schedulingParameters.connector),
				sourceCommit, targetCommit, mergeBase,
				mergeRequest, impactedSpecItemsDelta);
	}

	@Override
	protected void persistVotingInput(MergeRequestAnnotationInput input) throws StorageException {
		// The persisted churn list uses the unfiltered delta, so later blacklist or pattern
		// changes can be applied without recomputing it.
		FindingChurnList findingChurnList = new FindingChurnList(input.sourceCommit);
		findingChurnList.addAddedFindings(input.findingsDelta.getAddedFindings());
		findingChurnList.addRemovedFindings(input.findingsDelta.getRemovedFindings());
		findingChurnList.addFindingsInChangedCode(input.findingsDelta.getFindingsInChangedCode());

		mergeRequestDeltaIndex.updateDelta(input.mergeRequest.identifier, input.mergeBase, findingChurnList, input.impactedSpecItemsDelta);
	}

	@Override
	protected void performVoting(SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException, VotingException {
		try {
			// The vote is placed before comments; if voting throws, no comments are written for
			// this run.
			addVoteToMergeRequest(schedulingParameters, input);
			annotateMergeRequestWithComments(schedulingParameters, input);
		} catch (ServiceCallException e) {
			LOGGER.error(LoggingUtils.INTERACTION, "Could not annotate merge request " +
					input.mergeRequest.identifier + ": " + e.getMessage(), e);
			throw new VotingException.Error("Could not annotate merge request " +
					input.mergeRequest.identifier, e);
		}
	}

	/** Adds warning about the exceeded comment limit to the description */
	protected abstract void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParameters,
																	MergeRequestAnnotationInput input,
																	String commentLimitWarningExceededMessage)
			throws ServiceCallException;

	/**
	 * Removes all Melnevo markers including markers for comments and the comment section from the merge request
	 * description.
	 */
	protected abstract void removeExistingMelnevoMarkersFromDescription(
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws ServiceCallException;

	/** Deletes the comments in the merge request if the comment limit has been exceeded. */
	protected abstract void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParameters,
																		  MergeRequestAnnotationInput input)
			throws ServiceCallException;

	private static Supplier<StorageException> exceptionForMissingCommit(String branchName, String branchType) {
		return () -> new StorageException("Didn't vote because " + branchType + " branch " +
				branchName + " is not analyzed.");
	}

	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
											 String repositoryIdentifier)
			throws StorageException {
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver
				.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex);

		// An empty result usually means the two branches share no analyzed ancestor, for example
		// when the analyzed history is shorter than the branch.
		if (resolvedMergeParentInfo.isEmpty()) {
			throw new StorageException("Could not find a common ancestor commit for " +
					sourceCommit + " and " + targetCommit +
					". Maybe the analyzed history is too short?");
		}

		return removeCodeCommitsFromOtherRepositories(resolvedMergeParentInfo.get(), repositoryIdentifier);
	}

	/**
	 * Remove the data from non-relevant {@link CommitDescriptor} from the {@link MergeBaseInfo}.
	 *
	 * @param mergeBaseInfo {@link MergeBaseInfo} that should be filtered for non-relevant {@link CommitDescriptor}s.
	 * @return A {@link MergeBaseInfo} representing the same information without information about non-relevant
	 * {@link CommitDescriptor}.
	 */
	private MergeBaseInfo removeCodeCommitsFromOtherRepositories(MergeBaseInfo mergeBaseInfo,
																 String repositoryIdentifier) throws StorageException {
		// Merge base, branch point and oldest non-merge ancestor are kept as they are; only the
		// list of source ancestors is filtered by repository.
		return new MergeBaseInfo(mergeBaseInfo.getMergeBase(), mergeBaseInfo.getBranchPoint().orElse(null),
				mergeBaseInfo.getOldestNonMergeAncestorOfSource().orElse(null),
				CollectionUtils.filterWithException(
						mergeBaseInfo.getAncestorsOfSource(),
						ancestor -> isCommitRelevantForMergeRequest(repositoryIdentifier, ancestor)
				));
	}

	/**
	 * A {@link ParentedCommitDescriptor} is relevant if it is not a code commit or if the code commit originated
	 * from the same repository
	 */
	private boolean isCommitRelevantForMergeRequest(String repositoryIdentifier, CommitDescriptor commit) throws StorageException {
		RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		// A commit without a log entry is treated as not relevant, so it drops out of the
		// ancestors instead of failing the whole vote.
		if (repositoryLogEntry == null) {
			LOGGER.error("Failed to compute if commit is relevant for merge request. " +
					"Log entry null for commit " + commit + " on repository " + repositoryIdentifier + ". " +
					"Assuming that commit is not relevant.");
			return false;
		}
		EnumSet<ECommitType> commitTypes = repositoryLogEntry.getCommitTypes();
		// Missing commit types are handled like a code commit, so such an entry counts only when
		// it belongs to the same repository. Commits of other types are always kept.
		if (commitTypes == null || commitTypes.stream().anyMatch(type -> type == ECommitType.CODE_COMMIT)) {
			return repositoryLogEntry.getRepositoryIdentifier().equals(repositoryIdentifier);
		}
		return true;
	}

	private FindingDelta determineFindingDelta(MergeBaseInfo mergeBase, CommitDescriptor sourceCommit, CommitDescriptor targetCommit, String repositoryId) throws
			StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(indexLayer.resolveProject(getProjectId())
				.getPrimaryPublicId(), projectStorageSystem, indexLayer);

		FindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new BasicFindingsFilterSettings(), calculationInfo, mergeBase);
		// Findings from other repositories of the same project are removed, so one repository's
		// merge request is not voted on for another's code.
		return VotingConnectorUtils.filterFindingsOfOtherRepositories(openProjectStorageSystem(), sourceCommit,
				findingDelta, calculationInfo, repositoryId);
	}

	/**
	 * Removed blacklisted and findings in change code that are ignored by the exclude patterns of the voters.
	 */
	private List<TrackedFinding> removeExcludedFindings(List<TrackedFinding> findings, String branchName,
														IncludeExcludeAntPatternSupport voteIncludeExcludePattern)
			throws StorageException {
		// The blacklist is read at the head of the source branch, so blacklistings made on that
		// branch count.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(branchName));
		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex.getValues(CollectionUtils.map(findings, TrackedFinding::getId));
		// Null entries are dropped because the blacklist lookup yields null for findings that are
		// not blacklisted.
		Set<String> blacklistedIds = new HashSet<>(CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull,
				FindingBlacklistInfo::getFindingId));

		// A finding is kept only if it is not blacklisted and its uniform path passes the vote
		// include/exclude patterns; an empty input yields an empty list.
		return CollectionUtils.filter(findings, finding -> !blacklistedIds.contains(finding.getId())
				&& voteIncludeExcludePattern.isIncluded(finding.getLocation().getUniformPath()));
	}

	private void addVoteToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		if (!shouldVoteOnMergeRequest(schedulingParams)) {
			return;
		}
		createCommitStatus(schedulingParams, input);
	}

	/** Whether a vote should be performed on this merge request. */
	protected boolean shouldVoteOnMergeRequest(SchedulingParameters schedulingParams) {
		return isVotingEnabled(schedulingParams.connector);
	}

	protected void annotateMergeRequestWithComments(SchedulingParameters schedulingParams,
													MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException {
		if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return;
		}
		CommitDescriptor sourceCommit = input.sourceCommit;
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				sourceCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy
				.create(isCommentAggregationEnabled(schedulingParams.connector),
						reviewCommentTriggerParameters);

		List<TrackedFinding> addedFindingsForVoting = input.getAddedFindingsForLineComments();
		List<IReviewComment> reviewComments = ReviewCommentEngine
				.create(reviewCommentTriggerParameters, findingClusterStrategy,
						repositoryPathView, sourceCommit, schedulingParams.linkProvider)
				.getReviewComments(addedFindingsForVoting);
		logCommentedFindingsForCommit(sourceCommit,
				addedFindingsForVoting);

		// if the vote is not enabled we need to check if there are old melnevo
		// comments to delete, as the number of melnevo findings could have
		// changed since the last time this job ran.
		if (!shouldVoteOnMergeRequest(schedulingParams)) {
			removeExistingMelnevoMarkersFromDescription(schedulingParams, input);
		}

		// Above the limit, individual comments are replaced by one warning in the description and
		// existing inline comments are deleted. At exactly the limit, comments are still added.
		if (input.getAddedFindingsForLineComments().size() > CommitVotingTriggerBase
				.getDetailedLineCommentsLimit(schedulingParams.connector)) {
			addLineCommentLimitWarningToDescription(schedulingParams, input, String
					.format("\nThere are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.\n\n"
									, input.getAddedFindingsForLineComments().size()
									, schedulingParams.linkProvider.createMergeRequestDetailsLink(input.mergeRequest.identifier)));
			deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input);
		} else {
			addInlineComments(schedulingParams, input, reviewComments);
		}
	}

	/** Adds inline comments to the merge request. */
	protected abstract void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
											  List<IReviewComment> reviewComments) throws StorageException, ServiceCallException;

	/** Creates the commit status with a summary of the findings for new commits. */
	protected abstract void createCommitStatus(SchedulingParameters schedulingParams,
											   MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException;

	/**
	 * Loads the repository name from the connector configuration.
	 */
	public static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue("Repository name");
	}

	/**
	 * Creates a markdown string for given comments. The string is used to annotate merge requests and pull requests.
	 *
	 * @param reviewComments Comments to format in markdown
	 * @return Markdown content string for comments
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments) {
		return createInlineCommentMarkdownContent(reviewComments, true);
	}

	/**
	 * Creates a markdown string for given comments. The string is used to annotate merge requests and pull requests.
	 *
	 * @param reviewComments Comments to format in markdown
	 * @param emojiSupport   Should emojis like &#9940; be included in the markdown
	 * @return Markdown content string for comments
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments,
															boolean emojiSupport) {
		StringBuilder builder = new StringBuilder();

		// A comment with any assessment other than YELLOW gets the red marker, including comments
		// with no assessment.
		for (IReviewComment reviewComment : reviewComments) {
			if (emojiSupport) {
				if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
					builder.append(YELLOW_FINDING_EMOJI);
				} else {
					builder.append(RED_FINDING_EMOJI);
				}
			}
			builder.append(reviewComment.getMarkdownText());

			// we use two spaces and a newline to force a new line in markdown
			// without this, the newline would not be visible
			builder.append("  \n");
		}

		return builder.toString();
	}

	/**
	 * Checks whether given comment is a Melnevo comment. This works by checking if the first block of characters
	 * matches one of the Melnevo emojis.
	 */
	public static boolean isMelnevoComment(String commentText) {
		// Recognition depends on the comment text starting with one of the emoji prefixes, so
		// those constants must not change without also handling comments posted earlier.
		return commentText != null && StringUtils.startsWithOneOf(commentText,
				RED_FINDING_EMOJI, YELLOW_FINDING_EMOJI);
	}

	@Override
	public Set<String> getReadStores() {
		return CollectionUtils.unionSet(super.getReadStores(),
				CollectionUtils.asHashSet("commit-descriptors")
		);
	}

	@Override
	public Set<String> getWriteStores() {
		// Both merge request stores are written: the delta in persistVotingInput, and the request
		// itself when it is removed or reassociated.
		return CollectionUtils.unionSet(super.getWriteStores(),
				CollectionUtils.asHashSet("merge-request-delta", "merge-requests")
		);
	}

	/**
	 * Builds a markdown string which can be used in a Merge Request description or as a comment.
	 */
	protected String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input,
													  MelnevoCommitLinkProvider linkProvider, Logger logger) {
		boolean projectHasRequirementsConnector = false;
		// A storage failure is logged and treated as no requirements connector, so the badges are
		// still built.
		try {
			projectHasRequirementsConnector = VotingConnectorUtils
					.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), logger);
		} catch (StorageException e) {
			logger.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
		}
		return input.buildMergeBadgesAsMarkdown(linkProvider, projectHasRequirementsConnector);
	}

	/**
	 * @return true, if Melnevo badges should be put on top of merge request description
	 */
	protected static boolean isBadgeSetToTopPosition(ConnectorConfiguration connector) {
		return getFindingsBadgePosition(connector) == EFindingsBadgePosition.TOP;
	}
}
