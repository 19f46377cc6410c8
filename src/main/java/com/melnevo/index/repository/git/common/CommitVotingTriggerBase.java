package com.melnevo.index.repository.git.common;

import com.google.common.primitives.Ints;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for triggers that make votings on a git merge request.
 * <p>
 * For each repository with a connector of {@link #getRepositoryConnector()} type, voting results are
 * only published once the code and the uploads of the partitions listed in the connector's
 * "Partitions Required for Voting" option are available for the commit in question.
 */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	/**
	 * String logged when the limit number of line comments is exceeded.
	 * <p>
	 * Has a %s parameter to log the current number of added findings and a second
	 * %s parameter to log the URL of the dashboard.
	 */
	public static final String LINE_COMMENT_LIMIT_WARNING = "\nThere are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.\n\n";
	private static final Logger LOGGER = LogManager.getLogger();
	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;
	/** Index containing analysis states of each branch */
	protected BranchAnalysisStateIndex analysisStateIndex;
	/** Index that is used for retrieving projects settings such as options */
	protected MetaIndex metaIndex;
	/** Index containing entries from repository loggers */
	protected RepositoryLogIndex repositoryLogIndex;
	/** Index containing the configured server options */
	protected ServerOptionIndex serverOptionIndex;
	/** View on the original paths of the currently processed repository */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;
	/** Index containing the voting records of the commits */
	protected VotingRecordIndex votingRecordIndex;
	/** Index containing the commit descriptors of the project */
	protected CommitDescriptorIndex commitDescriptorIndex;
	/** To be set lazily on demand */
	private OptionalLong latestCodeTimestamp;
	/** Commit tree of the currently processed repository */
	private CommitTree commitTree;
	/** Connector identifier of the repository that {@link #commitTree} belongs to */
	private String commitTreeConnectorIdentifier;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// The job parameter is read as a boolean. Any value other than "true" (ignoring case),
		// including null, means no new vote is forced.
		boolean commitNeedsNewVote = Boolean.parseBoolean(jobDescriptor.getParameter());

		// The indexes must be opened before the recorder runs, because it takes the voting record
		// and log indexes directly.
		openIndexes(schedulingCommit);

		new VotingRecorder(votingRecordIndex, repositoryLogIndex, schedulingCommit).record(
				() -> execute(schedulingCommit, commitNeedsNewVote));
	}

	private boolean execute(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException {
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit) || PreCommitUtils.isPrecommitCommit(
				schedulingCommit)) {
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		} else {
			if (isRelevantCommit(schedulingCommit)) {
				return processCommit(schedulingCommit, commitNeedsNewVote);
			} else {
				throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
			}
		}
	}

	private boolean processCommit(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException {
		// Find the most recent relevant commit per repository up to the scheduling commit

		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestRelevantCommitByRepositoryIdentifier =
				getLatestRelevantCommitOnBranchByRepositoryIdentifier(schedulingCommit);
		// This case is reported as a skip and not as a failure, so the recorder does not treat it
		// as an error.
		if (latestRelevantCommitByRepositoryIdentifier.isEmpty()) {
			String message = "No commits found for scheduling commit " + schedulingCommit
					+ " which are relevant for voting. Voting will be skipped.";
			LOGGER.info(LoggingUtils.INTERACTION, message);
			throw new VotingException.Skipped(message);
		}

		boolean voted = false;
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntry> latestCommitAndLogEntry : latestRelevantCommitByRepositoryIdentifier.values()) {
			RepositoryLogEntry latestLogEntry = latestCommitAndLogEntry.getSecond();
			Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);
			if (connector.isEmpty()) {
				// No voting connector for this repository
				continue;
			}

			// The link always points to the latest commit on the branch, not to the scheduling
			// commit itself.
			MelnevoCommitLinkProvider linkProvider =
					new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex), getPrimaryPublicId(),
							CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));

			SchedulingParameters schedulingParams =
					new SchedulingParameters(schedulingCommit, latestCommitAndLogEntry.getFirst(), latestLogEntry,
							connector.get(), linkProvider);
			// The result is true if at least one repository received a vote. Repositories without
			// a matching voting connector are skipped silently.
			voted |= processLatestCommitForRepository(schedulingParams, commitNeedsNewVote);
		}
		return voted;
	}

	/** Returns the connector type that is used for voting by the voting job. */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/** Returns the connector configuration that will be used for voting, if any. */
	protected Optional<ConnectorConfiguration> getVotingConnector(RepositoryLogEntry repositoryLogEntry)
			throws StorageException {
		List<ConnectorConfiguration> relevantVotingConnectors =
				ConnectorUtils.getRepositoryConnectors(metaIndex, getRepositoryConnector());
		// A project that uses this trigger must have at least one connector of the voting type. An
		// empty list is treated as a configuration error, not as "no vote".
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() + " in project configuration.");

		String repositoryIdentifier = repositoryLogEntry.getRepositoryIdentifier();
		// Matches on the connector identifier. If identifiers were duplicated, findAny would pick
		// an arbitrary one.
		return relevantVotingConnectors.stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny();
	}

	/**
	 * Entry point for a single git repository connector. Subclasses need to be aware that this method
	 * may be called multiple times (once per repository).
	 */
	private boolean processLatestCommitForRepository(SchedulingParameters schedulingParams, boolean commitNeedsNewVote)
			throws StorageException, VotingException {

		// The path view is replaced for every repository, so subclasses may only use it for the
		// repository currently being processed.
		RepositoryOriginalPathIndex pathIndex = openIndexInProject(RepositoryOriginalPathIndex.class,
				HistoryAccessOption.readTimestamp(schedulingParams.schedulingCommit.getBranchName(),
						schedulingParams.schedulingCommit.getTimestamp()));
		repositoryPathView =
				pathIndex.createView(schedulingParams.connector.getIdentifier());

		initializeForSchedulingParameters(schedulingParams);
		VotingInput input = calculateVotingInput(schedulingParams);
		// Input is persisted before the shouldVote check, so it is stored even when no vote is
		// cast.
		persistVotingInput(input);
		if (!shouldVote(schedulingParams, commitNeedsNewVote)) {
			return false;
		}
		performVoting(schedulingParams, input);
		return true;
	}

	/** Subclasses can implement this method to initialize state for the given scheduling parameters. */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException {
		// default implementation does nothing
	}

	/** Checks repository state and configuration to determine if voting is possible and should be performed. */
	private boolean shouldVote(SchedulingParameters schedulingParams, boolean commitNeedsNewVote)
			throws StorageException {

		// Shadow mode suppresses all external voting. The voting input is still computed and
		// persisted before this check.
		if (ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem())) {
			return false;
		}

		// A commit that already has a successful vote is voted again only when the job parameter
		// explicitly demands a new vote.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParams.schedulingCommit)
				&& !commitNeedsNewVote) {
			return false;
		}

		if (!isVotingOrDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return false;
		}

		if (!isVotingRelevantAnalysisState(schedulingParams.schedulingCommit)) {
			return false;
		}

		if (isNotLatestCommitOnBranch(schedulingParams.schedulingCommit, getCommitTree(schedulingParams.connector))) {
			return false;
		}

		if (!areExternalUploadsReady(schedulingParams.schedulingCommit, schedulingParams.connector)) {
			return false;
		}

		if (isCodeCommitForDifferentRepository(schedulingParams)) {
			return false;
		}

		return true;
	}

	/** Returns true iff we received a push of a different repository with a commit on the same branch */
	private boolean isCodeCommitForDifferentRepository(SchedulingParameters schedulingParams) throws StorageException {
		String sourceBranchName = schedulingParams.latestCommitForConnector.getBranchName();

		Optional<CommitDescriptor> sourceCommit =
				commitDescriptorIndex.getLatestCommitForBranch(sourceBranchName).map(CommitDescriptor::new);
		if (sourceCommit.isEmpty()) {
			return false;
		}

		RepositoryLogEntry logEntryOfSource = VotingConnectorUtils.getLogEntryForCommitOrThrow(
				openProjectStorageSystem(), sourceCommit.get());

		// Commit types may be null, and a null value is treated as not a code commit.
		boolean isCodeCommit = logEntryOfSource.getCommitTypes() != null &&
				logEntryOfSource.getCommitTypes().contains(ECommitType.CODE_COMMIT);
		String repositoryIdOfProjectConnector =
				schedulingParams.connector.getOptionValue("Repository identifier");
		// Compares against the connector's "Repository identifier" option, not against its
		// connector identifier.
		if (isCodeCommit && !logEntryOfSource.getRepositoryIdentifier().equals(repositoryIdOfProjectConnector)) {
			return true;
		}

		return false;
	}

	/** Calculates the input necessary for voting. */
	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParameters)
			throws VotingException, StorageException;

	/**
	 * Persists the calculated input, which is later used by
	 * {@link CommitVotingTriggerBase#performVoting(SchedulingParameters, Object)}.
	 */
	protected abstract void persistVotingInput(VotingInput input) throws StorageException, VotingException;

	/**
	 * Returns true if {@code schedulingCommit} is not the latest commit on its branch.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// The branch is expected to be contained in the tree; calling get() on an empty result
		// throws.
		String latestRevision =
				commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName()).get();
		ICommitTreeNode node = commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision,
				schedulingCommit.getBranchName()));
		// True when the branch head's adjusted timestamp is strictly later than the scheduling
		// commit. A head with an equal timestamp counts as latest.
		return node.getAdjustedTimestamp().getAsLong() > schedulingCommit.getTimestamp();
	}

	/**
	 * @return the commit tree for the repository of the given {@code connector}. The tree is cached to avoid
	 * inefficiently reloading it.
	 */
	protected final CommitTree getCommitTree(ConnectorConfiguration connector) throws StorageException {
		if (commitTree != null && connector.getIdentifier().equals(commitTreeConnectorIdentifier)) {
			return commitTree;
		}

		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		CommitTreeIndex treeIndex =
				openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null);
		commitTree = treeIndex.loadTree();
		commitTreeConnectorIdentifier = connector.getIdentifier();
		return commitTree;
	}

	/** open required indexes. By default the indexes of {@link CommitVotingTriggerBase} will be opened. Subclasses can override this to open additional indexes, too. */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		lastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()));
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		votingRecordIndex = openIndexInProject(VotingRecordIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	/**
	 * @return whether the given commit is relevant for this voting job on the current branch.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	private Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> getLatestRelevantCommitOnBranchByRepositoryIdentifier(
			CommitDescriptor schedulingCommit) throws StorageException {
		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestRelevantCommitOnBranchByRepositoryIdentifier =
				new HashMap<>();

		List<ParentedCommitDescriptor> commitsOnBranch =
				openIndexInProject(CommitDescriptorIndex.class).getCommitsForBranch(
						schedulingCommit.getBranchName());
		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);

		// Commits are visited in index order and a later match overwrites an earlier one, so each
		// repository keeps its last qualifying commit. This holds only if the branch list is
		// ordered oldest first. Commits without a log entry or newer than the scheduling commit
		// are never stored.
		CollectionUtils.forEachWithException(commitsOnBranch, repositoryLogEntries, (commit, repositoryLogEntry) -> {
			if (repositoryLogEntry != null && commit.getTimestamp() <= schedulingCommit.getTimestamp() && isRelevantLogEntry(
					repositoryLogEntry)) {
				latestRelevantCommitOnBranchByRepositoryIdentifier.put(repositoryLogEntry.getRepositoryIdentifier(),
						Pair.createPair(commit, repositoryLogEntry));
			}
		});

		return latestRelevantCommitOnBranchByRepositoryIdentifier;
	}

	/**
	 * @return whether the given log entry is relevant for this voting job.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry)
			throws StorageException;

	/**
	 * @return true if all necessary external upload partitions have been uploaded for
	 * {@code schedulingCommit} and that voting may start.
	 */
	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector)
			throws StorageException {
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// Splits a comma-separated list and drops blank entries. For example, " a, ,b " becomes
		// [a, b]. Null or blank input yields an empty list, which means there is nothing to wait
		// for.
		List<String> partitions = Arrays.stream(
						StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toList());

		if (partitions.isEmpty()) {
			return true;
		}

		initializeLatestCodeTimestamp(schedulingCommit);
		// If no code commit exists on the branch up to the scheduling commit, no upload can be
		// expected to be newer than the code. So voting is not held back.
		if (latestCodeTimestamp.isEmpty()) {
			return true;
		}

		// The values come back in the same order as the requested partitions, which lets the loop
		// pair them up by position.
		List<Long> lastUpdate = lastUpdateIndex.getValues(partitions);

		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// A partition counts as missing if it was never uploaded, or if its last upload is
			// older than the newest code. For example, an upload at 100 against code at 120 must
			// wait, while an upload at 120 passes.
			if (lastUpdate.get(i) == null || lastUpdate.get(i) < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}

		}
		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: " + missingPartitions.stream()
					.sorted().collect(Collectors.joining(", ")));
			return false;
		}
		return true;
	}

	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		return VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(analysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState());
	}

	/**
	 * Lazy and computed once per trigger instance, because the null check guards it. The value
	 * depends only on the scheduling commit, so it stays valid for every repository in the loop.
	 */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		if (latestCodeTimestamp != null) {
			return;
		}

		IBranchingLayer tokenElementBranchingLayer =
				openBranchingLayerInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCodeCommit =
				tokenElementBranchingLayer.getNewestCommitBeforeOrAt(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp());
		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			latestCodeTimestamp = OptionalLong.of(newestCodeCommit.getTimestamp());
		}
	}

	/** Executes the actual voting and/or commenting. */
	protected abstract void performVoting(SchedulingParameters schedulingParameters, VotingInput input)
			throws StorageException, VotingException;

	/**
	 * Logs a multi line message containing all commented findings for the given commit.
	 *
	 * @param sourceCommit      the commit for which comments were created.
	 * @param commentedFindings all findings that were set during this update.
	 */
	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit,
			List<TrackedFinding> commentedFindings) {
		LOGGER.info(LoggingUtils.INTERACTION, (Supplier<String>) () -> "Commenting the following findings for "
				+ sourceCommit + ":\n" + commentedFindings.stream().map(TrackedFinding::toStringWithId)
				.collect(Collectors.joining("\n")));
	}

	/** Checks whether voting or detailed line comments are enabled in the project options. */
	private static boolean isVotingOrDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isVotingEnabled(connector) || isDetailedLineCommentsEnabled(connector);
	}

	/** Checks whether voting is enabled in the project options. */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/** Checks whether detailed line comments are enabled in the project options. */
	public static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/** Checks whether comment aggregation is enabled in the project options. */
	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/** Checks whether yellow findings are ignored for votes in the project options. */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(
			ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/** Checks whether yellow findings are ignored for comments in the project options. */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(
			ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/** Checks whether the build status option is enabled in the project options. */
	protected static boolean isVoteAsBuildStatusEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Vote as build status", false, connector);
	}

	/** Checks whether the voting results are applied as review. */
	protected static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	/** Gets the position of the Melnevo findings badge in comments from the project options */
	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		// Requires the exact enum constant name, such as "TOP". Any other non-null value throws.
		return Enum.valueOf(EFindingsBadgePosition.class, optionValue);
	}

	/** The possible positions for the Melnevo findings badge in comments */
	public enum EFindingsBadgePosition {
		TOP, BOTTOM
	}

	/** Gets the user configured include and exclude patterns for voting. */
	protected static IncludeExcludeAntPatternSupport getVoteIncludeExcludePatterns(
			ConnectorConfiguration connector) {
		String includeListString = connector.getOptionValue("Vote Include Patterns");
		String excludeListString = connector.getOptionValue("Vote Exclude Patterns");

		IncludeExcludeAntPatternSupport includeExcludePatterns = new IncludeExcludeAntPatternSupport();

		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
					.forEach(includeExcludePatterns::addIncludePattern);
		}

		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString)
					.forEach(includeExcludePatterns::addExcludePattern);
		}

		// With no include patterns configured, everything is included by default, and the excludes
		// still apply.
		if (includeExcludePatterns.getIncludePatterns().isEmpty()) {
			includeExcludePatterns.addIncludePattern("**");
		}

		return includeExcludePatterns;
	}

	/**
	 * Checks in project options whether option with {@code optionName} is set. If it is, {@link Boolean#parseBoolean(String)}
	 * determine whether it is {@code true}, else {@code defaultValue}.
	 */
	private static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		// Any non-null value other than "true" (ignoring case) reads as false, even when the
		// default is true.
		return Boolean.parseBoolean(optionValue);
	}

	/**
	 * Reads the limit on the number of detailed line comments that should be set
	 * by any voting trigger from the project connector definition.
	 */
	public static int getDetailedLineCommentsLimit(ConnectorConfiguration connector) {
		String commentLimit = connector.getOptionValue("Detailed Line Comments Limit");
		// A missing or unparseable value means there is no limit.
		Optional<Integer> limit = Optional.ofNullable(commentLimit).map(Ints::tryParse);
		return limit.orElse(Integer.MAX_VALUE);
	}

	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(
			CommitDescriptor commit) throws StorageException {
		return ReviewCommentResolutionReasonParameters.create(BaseUrlOption.getBaseUrl(serverOptionIndex),
				getPrimaryPublicId(), commit, openProjectStorageSystem(), indexLayer.openGlobalStorageSystem());
	}

	@Override
	public Set<String> getReadStores() {
		return CollectionUtils
				.unionSet(super.getReadStores(), CollectionUtils.asHashSet("repository-log",
						"external-results-partition-last-update",
						"_meta"));
	}

	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils
				.unionSet(super.getWriteStores(), CollectionUtils.asHashSet("voting-records"));
	}

	/**
	 * Parameters built at the beginning of a scheduling.
	 */
	public static class SchedulingParameters {

		/**
		 * The scheduling commit. This is the commit that initially caused this voting trigger.
		 */
		public final CommitDescriptor schedulingCommit;

		/**
		 * The connector that will be used to publish the voting result.
		 */
		public final ConnectorConfiguration connector;

		/**
		 * The {@link MelnevoCommitLinkProvider} pointing to the latest commit on the branch of the
		 * {@link #schedulingCommit}.
		 */
		public final MelnevoCommitLinkProvider linkProvider;

		/**
		 * The latest relevant commit on the branch of the {@link #schedulingCommit} for the repository of
		 * {@link #connector}, not newer than the {@link #schedulingCommit}.
		 *
		 * <p>
		 * This may not be the same as the {@link #schedulingCommit}!
		 */
		public final ParentedCommitDescriptor latestCommitForConnector;

		/**
		 * The {@link RepositoryLogEntry} for {@link #latestCommitForConnector}. This is the same as the repository
		 * log for {@link #schedulingCommit} only if these are the same commits.
		 */
		public final RepositoryLogEntry latestLogForConnector;

		private SchedulingParameters(CommitDescriptor schedulingCommit,
				ParentedCommitDescriptor latestCommitForConnector, RepositoryLogEntry latestLogForConnector,
				ConnectorConfiguration connector, MelnevoCommitLinkProvider linkProvider) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
					schedulingCommit.getTimestamp());
		}
	}
}
