package com.melnevo.index.repository.git.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;
import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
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
import org.solmerio.engine.index.run.progress.EAnalysisState;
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
 * Base for voting commit triggers, which implements common functionality for voting tasks.
 * <p>
 * The triggers implementation is responsible for determining the commits which should be voted for, using
 * {@link #isRelevantLogEntry(RepositoryLogEntry)}. All relevant commits on the scheduling commits branch before or at
 * the scheduling commit are collected as candidates.
 * <p>
 * For each candidate, the corresponding repository connector is extracted
 * ({@link #getVotingConnector(RepositoryLogEntry)}), whose configuration is relevant for voting. Candidates are
 * processed until one of them does not result in a skipped vote.
 * <p>
 * The trigger subtypes further implement the voting / commenting behavior within the {@link #performVoting} method, as
 * well as overwrite {@link #isRelevantCommit(CommitDescriptor)} to allow voting for specific commit types via that
 * method.
 * <p>
 * The candidate list may be empty if no relevant commit was found before or at the scheduling commit on the branch. In
 * this case voting is skipped.
 */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Warning message when number of inline comments exceeds the maximum set by the user. */
	public static final String LINE_COMMENT_LIMIT_WARNING = "\nThere are %s added findings. This number exceeds the set limit "
			+ "for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more "
			+ "findings details.\n\n";

	/** Index tracking when partitions were last updated */
	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	/** Index for the {@link BranchAnalysisState} of a branch. */
	protected BranchAnalysisStateIndex analysisStateIndex;

	/** Index for Melnevo meta data. */
	protected MetaIndex metaIndex;

	/** The repository log, required to extract the repository connector configuration. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** The global server options. */
	protected ServerOptionIndex serverOptionIndex;

	/** The original repository paths. */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;

	/** Index of voting records */
	protected VotingRecordIndex votingRecordIndex;

	protected CommitDescriptorIndex commitDescriptorIndex;

	/** Lazily initialized timestamp of the latest code commit, empty if there is none. */
	private OptionalLong latestCodeTimestamp;

	/** Lazily initialized commit tree of the voting connector. */
	private CommitTree commitTree;

	/** Identifier of the connector whose commit tree is held in {@link #commitTree}. */
	private String commitTreeConnectorIdentifier;

	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// The parameter is parsed with Boolean.parseBoolean, so a null or non-"true" value means
		// no re-vote is requested.
		boolean commitNeedsNewVote = Boolean.parseBoolean(jobDescriptor.getParameter());

		openIndexes(schedulingCommit);

		LOGGER.debug(
				"Executing voting trigger " + this.getClass().getSimpleName() + " for commit " + schedulingCommit
						+ " and commitNeedsNewVote=" + commitNeedsNewVote
		);

		// The recorder wraps the whole run, so the returned state, or a VotingException such as
		// Skipped, is written as a voting record for the scheduling commit.
		new VotingRecorder(votingRecordIndex, repositoryLogIndex, schedulingCommit)
				.record(() -> execute(schedulingCommit, commitNeedsNewVote));
	}

	private VotingRecord.EVotingState execute(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException {
		// Ignored branches, pre-commit commits and commits the subtype rejects are skipped before
		// any candidate search happens.
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit) || PreCommitUtils.isPrecommitCommit(schedulingCommit)
				|| !isRelevantCommit(schedulingCommit)) {
			LOGGER.debug("Skipping voting for ignored branch or irrelevant commit " + jobDescriptor.getSchedulingCommit());
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		}

		return processCommit(schedulingCommit, commitNeedsNewVote);
	}

	private VotingRecord.EVotingState processCommit(CommitDescriptor schedulingCommit, boolean commitNeedsNewVote)
			throws StorageException, VotingException {
		List<Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestRelevantCommitByRepositoryIdentifier = getLatestRelevantCommitOnBranchByRepositoryIdentifier(
				schedulingCommit);

		if (latestRelevantCommitByRepositoryIdentifier.isEmpty()) {
			String message = "No commits found for scheduling commit " + schedulingCommit + " which are relevant for voting. Voting will be skipped.";
			LOGGER.info(LoggingUtils.INTERACTION, message);
			throw new VotingException.Skipped(message);
		}

		// This starts as SKIPPED so that a loop in which every candidate hits the `continue` still
		// reports a skipped vote.
		VotingRecord.EVotingState state = VotingRecord.EVotingState.SKIPPED;

		LOGGER.debug(() -> "Candidate commits for voting on " + jobDescriptor.getSchedulingCommit() + ": "
				+ latestRelevantCommitByRepositoryIdentifier);

		for (Pair<ParentedCommitDescriptor, RepositoryLogEntry> latestCommitAndLogEntry : latestRelevantCommitByRepositoryIdentifier) {
			RepositoryLogEntry latestLogEntry = latestCommitAndLogEntry.getSecond();

			Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);

			if (connector.isEmpty()) {
				LOGGER.debug(() -> "Not using commit " + latestCommitAndLogEntry + " for voting on "
						+ jobDescriptor.getSchedulingCommit() + " as no voting connector was found!");
				continue;
			}

			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex), getPrimaryPublicId(),
					schedulingCommit);

			SchedulingParameters schedulingParams = new SchedulingParameters(schedulingCommit, latestCommitAndLogEntry.getFirst(), latestLogEntry,
					connector.get(), linkProvider);

			state = processLatestCommitForRepository(schedulingParams, commitNeedsNewVote);

			// Candidates are tried in order until one produces a state other than SKIPPED. If
			// every candidate is skipped, or none has a connector, the method returns SKIPPED.
			if (state != VotingRecord.EVotingState.SKIPPED) {
				break;
			}
		}

		LOGGER.debug("Final voting state for commit " + jobDescriptor.getSchedulingCommit() + ": " + state);
		return state;
	}

	/**
	 * Retrieve the type of the repository to get the voting configuration from, for the given scheduling commits log
	 * entry.
	 */
	protected abstract ERepositoryConnector getRepositoryConnector();

	protected Optional<ConnectorConfiguration> getVotingConnector(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils.getRepositoryConnectors(metaIndex, getRepositoryConnector());
		// The assertion fails when the project has no connector of the required type at all. This
		// is different from having no connector that matches the log entry's repository, which
		// returns empty.
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() + " in project configuration.");
		String repositoryIdentifier = repositoryLogEntry.getRepositoryIdentifier();

		// Only the connector whose identifier equals the log entry's repository identifier is
		// used. findAny assumes that identifiers are unique.
		return relevantVotingConnectors.stream().filter(connector -> connector.getIdentifier().equals(repositoryIdentifier)).findAny();
	}

	private VotingRecord.EVotingState processLatestCommitForRepository(
			SchedulingParameters schedulingParams, boolean commitNeedsNewVote
	) throws StorageException, VotingException {
		// The path view is rebuilt for each candidate because each candidate may belong to a
		// different connector, and the view is keyed by that connector's identifier.
		repositoryPathView = openIndexInProject(RepositoryOriginalPathIndex.class, schedulingParams.getHistoryAccessOption()).createView(
				schedulingParams.connector.getIdentifier());

		// This hook runs before calculateVotingInput so that subclasses can prepare state that the
		// input calculation depends on.
		initializeForSchedulingParameters(schedulingParams);
		VotingInput input = calculateVotingInput(schedulingParams);

		// The voting input is persisted before shouldVote is checked, so it is stored even when no
		// vote is cast afterwards.
		persistVotingInput(input);

		if (!shouldVote(schedulingParams, commitNeedsNewVote)) {
			return VotingRecord.EVotingState.SKIPPED;
		}

		return performVoting(schedulingParams, input);
	}

	/**
	 * Allow subclasses to update internal state after extraction of scheduling parameters.
	 */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException {
		// no-op
	}

	/** Checks basic preconditions under which voting is possible. */
	private boolean shouldVote(SchedulingParameters schedulingParams, boolean commitNeedsNewVote) throws StorageException {
		if (ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem())) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as shadow mode is active!");
			return false;
		}

		// A vote that was already successful is repeated only if the job parameter requests it.
		// The parameter is parsed with Boolean.parseBoolean, so a null or unrecognised parameter
		// counts as false.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParams.schedulingCommit) && !commitNeedsNewVote) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as we already voted and a re-vote was not requested.");
			return false;
		}

		if (!isAnyIntegrationEnabled(schedulingParams.connector)) {
			LOGGER.debug(() -> "Skipping voting for commit " + jobDescriptor.getSchedulingCommit()
					+ " as no integration (findings, test gap, commit alerts) is enabled!\nConnector details: " + JsonUtils.serializeToJSON(
					schedulingParams.connector));
			return false;
		}

		if (!isVotingRelevantAnalysisState(schedulingParams.schedulingCommit)) {
			LOGGER.debug(
					"Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as we are not in a voting relevant analysis state");
			return false;
		}

		// The tree is cached in a field after the first load and reloaded when a later candidate
		// uses a different connector.
		if (isNotLatestCommitOnBranch(schedulingParams.schedulingCommit, getCommitTree(schedulingParams.connector))) {
			LOGGER.debug(
					"Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as this is not the latest known commit in the commit tree");
			return false;
		}

		if (!areExternalUploadsReady(schedulingParams.schedulingCommit, schedulingParams.connector)) {
			LOGGER.debug("Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as external uploads are still missing");
			return false;
		}

		if (isCodeCommitForDifferentRepository(schedulingParams)) {
			LOGGER.debug(
					"Skipping voting for commit " + jobDescriptor.getSchedulingCommit() + " as the code commit is for a different repository");
			return false;
		}

		return true;
	}

	/**
	 * Checks if the last code push happened in a different repository than the one of the connector which is about to be
	 * voted. I.e. we do not comment on commits on the branch for a different repository than the commit that updated the
	 * code.
	 */
	private boolean isCodeCommitForDifferentRepository(SchedulingParameters schedulingParams) throws StorageException {
		String sourceBranchName = schedulingParams.latestCommitForConnector.getBranchName();
		// If the branch has no latest commit there is nothing to compare against, and the check
		// does not block voting.
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex.getLatestCommitForBranch(sourceBranchName)
				.map(CommitDescriptor::new);

		if (sourceCommit.isEmpty()) {
			return false;
		}

		RepositoryLogEntry logEntryOfSource = VotingConnectorUtils.getLogEntryForCommitOrThrow(openProjectStorageSystem(), sourceCommit.get());

		// Commit types may be null. In that case the entry is not treated as a code commit and
		// this check does not block voting.
		boolean isCodeCommit = logEntryOfSource.getCommitTypes() != null && logEntryOfSource.getCommitTypes().contains(ECommitType.CODE_COMMIT);
		String repositoryIdOfProjectConnector = schedulingParams.connector.getOptionValue("Repository identifier");

		// The comparison is made against the connector's "Repository identifier" option, not
		// against connector.getIdentifier(). The check only blocks voting when the newest commit
		// on the branch is a code commit from another repository.
		if (isCodeCommit && !logEntryOfSource.getRepositoryIdentifier().equals(repositoryIdOfProjectConnector)) {
			return true;
		}

		return false;
	}

	/** Calculates inputs for voting step */
	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParameters) throws VotingException, StorageException;

	/** Persists voting input in a local index to facilitate e.g. UI display */
	protected abstract void persistVotingInput(VotingInput votingInput) throws StorageException, VotingException;

	/**
	 * Only run voting or commenting for the latest commit on the branch, i.e. returns whether the commit tree contains a
	 * newer commit on the scheduling commit's branch.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// The `get()` throws if the tree has no revision for this branch, so this method requires
		// the branch to be present in the tree.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName()).get();
		ICommitTreeNode node = commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName()));
		// The comparison is strictly greater-than, so a commit whose timestamp equals the newest
		// node's adjusted timestamp still counts as the latest commit.
		return node.getAdjustedTimestamp().getAsLong() > schedulingCommit.getTimestamp();
	}

	/**
	 * Look up the commit tree index for the specified connector, load the tree and return it. If we already loaded the
	 * tree for this connector, return that instead.
	 */
	protected final CommitTree getCommitTree(ConnectorConfiguration connector) throws StorageException {
		if (commitTree != null && connector.getIdentifier().equals(commitTreeConnectorIdentifier)) {
			return commitTree;
		}

		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		commitTree = openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null).loadTree();
		commitTreeConnectorIdentifier = connector.getIdentifier();

		return commitTree;
	}

	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// This index is read at the scheduling commit's branch and timestamp, so uploads made
		// after that commit are not seen.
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
	 * Returns whether the given scheduling commit is relevant for voting.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	private List<Pair<ParentedCommitDescriptor, RepositoryLogEntry>> getLatestRelevantCommitOnBranchByRepositoryIdentifier(
			CommitDescriptor schedulingCommit
	) throws StorageException {
		List<Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestRelevantCommitOnBranchByRepositoryIdentifier = new ArrayList<>();

		List<ParentedCommitDescriptor> commitsOnBranch = openIndexInProject(CommitDescriptorIndex.class).getCommitsForBranch(
				schedulingCommit.getBranchName());
		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);

		// Both lists are walked in step, so the log entry at each position belongs to the commit
		// at the same position. A null entry means the commit has no repository log entry and is
		// dropped.
		CollectionUtils.forEachWithException(commitsOnBranch, repositoryLogEntries, (commitCandidate, logEntryCandidate) -> {
			ParentedCommitDescriptor commit = commitCandidate;
			RepositoryLogEntry repositoryLogEntry = logEntryCandidate;

			// Commits after the scheduling commit are excluded so that re-running an older job
			// never votes with information from later commits.
			if (repositoryLogEntry != null && commit.getTimestamp() <= schedulingCommit.getTimestamp() && isRelevantLogEntry(repositoryLogEntry)) {
				// Inserting at index 0 reverses the branch order, so the candidate list holds the
				// newest relevant commit first, assuming getCommitsForBranch returns commits
				// oldest first. processCommit then tries candidates in that order.
				latestRelevantCommitOnBranchByRepositoryIdentifier.add(0, Pair.createPair(commit, repositoryLogEntry));
			}
		});

		return latestRelevantCommitOnBranchByRepositoryIdentifier;
	}

	/**
	 * Returns whether the given repositoryLogEntry is relevant for voting, i.e. the specific implementation can read the
	 * vote relevant information from, given the scheduling commits.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException;

	/**
	 * Determine if all relevant external partitions have uploaded results for the latest commit on currentBranch. Necessary
	 * so that calculated results are complete.
	 *
	 * @return true if partitions as configured are available, false otherwise.
	 */
	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector) throws StorageException {
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		// The option is a comma-separated list, and blank entries are dropped. For example, " a,
		// ,b" yields [a, b]. A missing option yields an empty list, and voting is then not held
		// back.
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toList());

		if (partitions.isEmpty()) {
			// optimization: skip past treatment of multiple partitions
			return true;
		}

		// Estimate the time of the most recent code commit.
		initializeLatestCodeTimestamp(schedulingCommit);
		// If there has been no code commit at or before the scheduling commit, no upload can be
		// outdated, so voting may proceed.
		if (latestCodeTimestamp.isEmpty()) {
			return true;
		}

		// Values come back in the same order as the requested partitions, so the index i maps each
		// result back to its partition name.
		List<CommitDescriptor> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();

		for (int i = 0; i < lastUpdate.size(); i++) {
			// A partition is missing if it has never been uploaded, or if its last upload is older
			// than the latest code commit. An upload with a timestamp equal to the code commit
			// counts as ready.
			if (lastUpdate.get(i) == null || lastUpdate.get(i).getTimestamp() < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}

		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: " + missingPartitions.stream()
					.sorted()
					.collect(Collectors.joining(", ")));
			return false;
		}

		return true;
	}

	/** Determine whether the current analysis state is relevant for voting. */
	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		EAnalysisState analysisState = analysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState();
		LOGGER.debug("Analysis state for commit " + schedulingCommit + " is " + analysisState);
		// Only states in the descriptor's VOTING_OR_COMMENTING_RELEVANT_STATES allow voting.
		return VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES.contains(analysisState);
	}

	/** Initializes the timestamp of the latest code commit, returns early if it was already initialized. */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		// A null value means not yet computed. OptionalLong.empty() means computed, with no code
		// commit found. The result is cached for the lifetime of this trigger instance.
		if (latestCodeTimestamp != null) {
			return;
		}

		// The newest commit in the token-element content layer is taken as the time of the latest
		// code change on the branch.
		IBranchingLayer tokenElementBranchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCodeCommit = tokenElementBranchingLayer.getNewestCommitBeforeOrAt(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());

		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			latestCodeTimestamp = OptionalLong.of(newestCodeCommit.getTimestamp());
		}
	}

	/** Perform the voting with the specific voting input */
	protected abstract VotingRecord.EVotingState performVoting(SchedulingParameters schedulingParameters, VotingInput votingInput)
			throws StorageException, VotingException;

	/** Logs the findings that have been commented on. */
	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit, List<TrackedFinding> commentedFindings) {
		LOGGER.info(LoggingUtils.INTERACTION,
				() -> "Commenting the following findings for " + sourceCommit + ":\n" + commentedFindings.stream()
						.map(TrackedFinding::toStringWithId)
						.collect(Collectors.joining("\n")));
	}

	/** Logs the commit alerts that have been commented on. */
	public static void logCommentedAlertsForCommit(CommitDescriptor sourceCommit, CommitAlerts commitAlerts) {
		LOGGER.info(LoggingUtils.INTERACTION,
				() -> "Commenting the following alerts for " + sourceCommit + ":\n" + commitAlerts.getCommitAlerts()
						.stream()
						.map(CommitAlert::getMessage)
						.collect(Collectors.joining("\n")));
	}

	private static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) || isTestGapIntegrationEnabled(connector) || isCommitAlertsIntegrationEnabled(connector);
	}

	public static boolean isAnyBadgeEnabled(ConnectorConfiguration connector) {
		// Test gap has no separate badge option, so enabling the test gap integration alone is
		// enough to enable a badge.
		return isFindingsBadgeEnabled(connector) || isTestGapIntegrationEnabled(connector);
	}

	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector);
	}

	protected static boolean isFindingsBadgeEnabled(ConnectorConfiguration connector) {
		// Each sub-option requires the main findings integration option to be enabled too. Both
		// options default to true when unset.
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector) && isOptionEnabled(
				"Enable Findings Badges", true, connector);
	}

	public static boolean isVotingForFindingsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector) && isOptionEnabled(
				"Enable Voting for Findings", true, connector);
	}

	public static boolean isDetailedLineCommentsForFindingsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector) && isOptionEnabled(
				"Enable Detailed Line Comments for Findings", true, connector);
	}

	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Test Gap integration for merge requests", true, connector);
	}

	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Commit Alerts for merge requests", true, connector);
	}

	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	protected static boolean isVoteAsBuildStatusEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Vote as build status", false, connector);
	}

	protected static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");

		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}

		// Enum.valueOf throws on a value that is not exactly TOP or BOTTOM, case-sensitive.
		return Enum.valueOf(EFindingsBadgePosition.class, optionValue);
	}

	protected static IncludeExcludeAntPatternSupport getVoteIncludeExcludePatterns(ConnectorConfiguration connector) {
		String includeListString = connector.getOptionValue("Vote Include Patterns");
		String excludeListString = connector.getOptionValue("Vote Exclude Patterns");

		IncludeExcludeAntPatternSupport includeExcludePatterns = new IncludeExcludeAntPatternSupport();

		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString).forEach(includeExcludePatterns::addIncludePattern);
		}

		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString).forEach(includeExcludePatterns::addExcludePattern);
		}

		// If no include pattern is configured, "**" is used, which includes every path. Exclude
		// patterns still apply.
		if (includeExcludePatterns.getIncludePatterns().isEmpty()) {
			includeExcludePatterns.addIncludePattern("**");
		}

		return includeExcludePatterns;
	}

	private static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);

		if (optionValue == null) {
			return defaultValue;
		}

		// Any value other than case-insensitive "true" counts as false, even when the option's
		// default is true.
		return Boolean.parseBoolean(optionValue);
	}

	/**
	 * Retrieve limit of how many individual comments can be placed in one review. If the number of comments exceeds the limit,
	 * a warning should be placed in the respective {@link #LINE_COMMENT_LIMIT_WARNING} message.
	 */
	public static int getDetailedLineCommentsLimit(ConnectorConfiguration connector) {
		String commentLimit = connector.getOptionValue("Detailed Line Comments Limit");
		// A missing or non-numeric value such as "abc" is treated as having no limit. Note that a
		// negative number is passed through unchanged.
		Optional<Integer> limit = Optional.ofNullable(commentLimit).map(Ints::tryParse);
		return limit.orElse(Integer.MAX_VALUE);
	}

	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit) throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentResolutionReasonParameters.create(BaseUrlOption.getBaseUrl(serverOptionIndex), getPrimaryPublicId(), commit,
				openProjectStorageSystem(), indexLayer.openGlobalStorageSystem());
	}

	@Override
	public Set<String> getReadStores() {
		// This adds the stores read directly here to those read by the base class.
		return CollectionUtils.unionSet(super.getReadStores(),
				CollectionUtils.asHashSet("repository-log", "external-results-partition-last-update", "_meta"));
	}

	@Override
	public Set<String> getWriteStores() {
		return CollectionUtils.unionSet(super.getWriteStores(), CollectionUtils.asHashSet("voting-records"));
	}

	public enum EFindingsBadgePosition {
		TOP,
		BOTTOM
	}

	@VisibleForTesting
	public static class SchedulingParameters {
		public final CommitDescriptor schedulingCommit;
		public final ConnectorConfiguration connector;
		public final MelnevoCommitLinkProvider linkProvider;
		public final ParentedCommitDescriptor latestCommitForConnector;
		public final RepositoryLogEntry latestLogForConnector;

		@VisibleForTesting
		public SchedulingParameters(CommitDescriptor schedulingCommit, ParentedCommitDescriptor latestCommitForConnector,
				RepositoryLogEntry latestLogForConnector, ConnectorConfiguration connector, MelnevoCommitLinkProvider linkProvider) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		public HistoryAccessOption getHistoryAccessOption() {
			// History is read at the scheduling commit's branch and timestamp, so later commits on
			// the branch are not visible.
			return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
	}
}
