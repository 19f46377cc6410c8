package com.melnevo.index.repository.git.common;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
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
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all commit voting and commenting triggers.
 */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	/**
	 * Voting messages additionally use MARKER so they can be filtered apart from other trigger
	 * logs.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/** {@link Marker} for voting related log messages. */
	public static final Marker MARKER = MarkerManager.getMarker("Voting");

	private BranchAnalysisStateIndex analysisStateIndex;
	protected RepositoryLogIndex repositoryLogIndex;
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;
	protected MetaIndex metaIndex;
	protected ServerOptionIndex serverOptionIndex;
	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;
	private VotingRecordIndex votingRecordIndex;
	/**
	 * Stays null until first computed, and an empty value means no code commit was found; the null
	 * check in initializeLatestCodeTimestamp keeps later connectors in one run from reloading it.
	 */
	private OptionalLong latestCodeTimestamp;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor commitDescriptor = jobDescriptor.getSchedulingCommit();
		// Indexes must be open before the recorder is built, since it needs votingRecordIndex and
		// repositoryLogIndex.
		openIndexes(commitDescriptor);

		VotingRecorder recorder = new VotingRecorder(votingRecordIndex, repositoryLogIndex, commitDescriptor);
		// The recorder wraps the whole run so skips (VotingException.Skipped) and failures thrown
		// inside are recorded against the scheduling commit.
		recorder.record(() -> execute(commitDescriptor));
	}

	/**
	 * Only called by {@link #execute()} to isolate the recording done via the {@link VotingRecorder}
	 */
	private boolean execute(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		// Ignored-branch, pre-commit and filtered commits are rejected as skipped instead of
		// returning false, so the recorder can tell "not applicable" from "nothing voted".
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit) ||
				PreCommitUtils.isPrecommitCommit(schedulingCommit) ||
				!isRelevantCommit(schedulingCommit)) {
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		}
		return processCommit(schedulingCommit);
	}

	/** @return whether one or more votes were posted */
	private boolean processCommit(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestCommitForRepositoryIdentifier = getLatestViableCommitOnBranchByRepositoryIdentifier(
				schedulingCommit, repositoryLogIndex);

		// An empty map means no repository log entry on the branch passed the timestamp and filter
		// checks.
		if (latestCommitForRepositoryIdentifier.isEmpty()) {
			throw new VotingException.Skipped(
					"No repository connector found that contains a revision for commit " + schedulingCommit +
							" to vote on.");
		}

		boolean voted = false;
		for (Pair<ParentedCommitDescriptor, RepositoryLogEntry> latestCommitAndLogs : latestCommitForRepositoryIdentifier.values()) {
			RepositoryLogEntry latestLogForConnector = latestCommitAndLogs.getSecond();
			Optional<ConnectorConfiguration> connector = getConnector(latestLogForConnector.getRepositoryIdentifier());
			if (connector.isEmpty()) {
				LOGGER.info(
						"Found no connector for commit " + latestCommitAndLogs.getFirst() +
								". Skipping repository identifier: " + latestLogForConnector.getRepositoryIdentifier());
				continue;
			}

			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
					BaseUrlOption.getBaseUrl(serverOptionIndex),
					getProjectAlias(),
					CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));
			SchedulingParameters schedulingParams = new SchedulingParameters(
					schedulingCommit,
					latestCommitAndLogs.getFirst(),
					latestLogForConnector,
					connector.get(),
					linkProvider);
			// The |= keeps looping over every repository identifier, so one connector voting does
			// not stop the others.
			voted |= processLatestCommitForRepository(schedulingParams);
		}
		return voted;
	}

	/** @return whether a vote was posted */
	private boolean processLatestCommitForRepository(
			SchedulingParameters schedulingParams) throws StorageException, VotingException {
		// Reopened per repository because the view is bound to this connector's identifier;
		// subclasses read it during initialization and input calculation.
		repositoryPathView =
				this.<RepositoryOriginalPathIndex>openIndexInProject(RepositoryOriginalPathIndex.class,
						HistoryAccessOption.readTimestamp(
								schedulingParams.schedulingCommit.getBranchName(),
								schedulingParams.schedulingCommit.getTimestamp()))
						.createView(schedulingParams.connector.getIdentifier());

		initializeForSchedulingParameters(schedulingParams);

		VotingInput votingInput = calculateVotingInput(schedulingParams);

		// Input is persisted before the shouldVote checks so it is stored even when no vote is
		// posted.
		persistVotingInput(schedulingParams, votingInput);

		if (!shouldVote(schedulingParams)) {
			return false;
		}

		performVoting(schedulingParams, votingInput);
		return true;
	}

	/** Called before {@link #calculateVotingInput} in case some data needs to be initialized. */
	protected void initializeForSchedulingParameters(
			SchedulingParameters schedulingParameters) throws StorageException {
	}

	/** Contains all preconditions that have to be met before voting can run. */
	private boolean shouldVote(SchedulingParameters schedulingParams) throws StorageException {
		// Shadow mode turns off all posting, checked first since it needs no project data.
		if (ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem())) {
			return false;
		}

		// Prevents posting twice when the trigger runs again for a commit already voted on.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParams.schedulingCommit)) {
			// Voting was already successfully recorded (no retrigger needed)
			return false;
		}

		if (!isVotingOrDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return false;
		}

		if (!isVotingRelevantAnalysisState(schedulingParams.schedulingCommit)) {
			return false;
		}

		// Each connector has its own commit tree, looked up by connector identifier.
		CommitTree commitTree = getCommitTreeIndex(schedulingParams.connector).loadTree();
		if (isNotLatestCommitOnBranch(schedulingParams.schedulingCommit, commitTree)) {
			return false;
		}

		if (!areExternalUploadsReady(schedulingParams.schedulingCommit, schedulingParams.connector)) {
			return false;
		}
		return true;
	}

	/**
	 * Called before {@link #performVoting} to calculate all relevant information for actual voting. The result
	 * will be persisted via {@link #persistVotingInput} and then passed back to {@link #performVoting}
	 */
	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParameters) throws VotingException,
			StorageException;

	/**
	 * Called before {@link #performVoting} to persist the input for later analysis.
	 */
	protected abstract void persistVotingInput(SchedulingParameters schedulingParameters,
											   VotingInput votingInput) throws StorageException, VotingException;

	/** If the source commit isn't the commit with the latest timestamp on the branch, do not vote or comment */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// orElseThrow fails the run if the tree holds no revision for the branch.
		String latestRevision =
				commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName()).orElseThrow();
		ICommitTreeNode node =
				commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName()));

		// Uses the node's adjusted timestamp; if it is newer, a later job covers the vote.
		if (node.getAdjustedTimestamp().getAsLong() > schedulingCommit.getTimestamp()) {
			return true;
		}
		return false;
	}

	private CommitTreeIndex getCommitTreeIndex(ConnectorConfiguration connector) throws StorageException {
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		return openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null);
	}

	/** Open all necessary indexes */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// Read at the scheduling commit's time, so partition upload times are those visible at
		// that point on the branch.
		lastUpdateIndex =
				openIndexInProject(
						ExternalResultsPartitionLastUpdateIndex.class,
						HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
								schedulingCommit.getTimestamp()));

		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		votingRecordIndex = openIndexInProject(VotingRecordIndex.class);
	}

	/** Verifies whether the source commit matches the specified filter. */
	protected boolean isRelevantCommit(CommitDescriptor schedulingCommit) throws StorageException {
		return true;
	}

	/**
	 * Returns the commits with the following constraints:
	 * <ul>
	 * <li>Is most recent commit in a repositoryIdentifier at or before the passed time.
	 * <li>Exists in the repository log.
	 * <li>Matches the specified filter.
	 * </ul>
	 */
	private Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> getLatestViableCommitOnBranchByRepositoryIdentifier(
			CommitDescriptor schedulingCommit, RepositoryLogIndex repositoryLogIndex) throws StorageException {
		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestViableCommitOnBranchByRepositoryIdentifier =
				new HashMap<>();
		List<ParentedCommitDescriptor> commitsForBranch =
				openIndexInProject(CommitDescriptorIndex.class).getCommitsForBranch(
						schedulingCommit.getBranchName());
		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitsForBranch);
		// Walks commits and log entries in parallel, so getEntries must return one entry (or null)
		// per commit in the same order. Later commits overwrite earlier ones in the map, so the
		// last accepted commit per identifier wins, which is the latest only if
		// getCommitsForBranch returns commits in ascending order.
		CollectionUtils.forEachWithException(commitsForBranch, repositoryLogEntries,
				(commit, repositoryLogEntry) -> {
					// Commits with no log entry, newer than the scheduling commit, or rejected by
					// the subclass filter are skipped.
					if (repositoryLogEntry == null ||
							commit.getTimestamp() > schedulingCommit.getTimestamp() ||
							!isRelevantLogEntry(
									repositoryLogEntry)) {
						return;
					}
					latestViableCommitOnBranchByRepositoryIdentifier
							.put(repositoryLogEntry.getRepositoryIdentifier(), Pair.createPair(commit, repositoryLogEntry));
				});
		return latestViableCommitOnBranchByRepositoryIdentifier;
	}

	/** Verifies whether this log entry matches the specified filter. */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException;

	/**
	 * Verifies whether the configured partitions were updated at or after the latest commit changing code on the
	 * branch up to the scheduling commit. If no partitions are configured this method will return {@code true}.
	 */
	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit,
											ConnectorConfiguration connector) throws StorageException {
		// Comma-separated partition names; blanks and empty items are dropped, so null, "" or " ,
		// " all mean no partitions required.
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");

		List<String> partitions =
				Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(","))
						.map(String::trim)
						.filter(s -> !s.isEmpty())
						.collect(Collectors.toList());
		if (partitions.isEmpty()) {
			return true;
		}

		// Computed only when partitions are required, since it needs the token element branching
		// layer.
		initializeLatestCodeTimestamp(schedulingCommit);
		if (latestCodeTimestamp.isEmpty()) {
			// With no code commit up to the scheduling time there is nothing for uploads to be
			// newer than, so voting proceeds.
			return true;
		}

		// Values are matched to partitions by index, so the lookup must return one entry per
		// requested name in order; null means never uploaded.
		List<Long> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// An upload at exactly the code timestamp counts as ready, for example upload 1000
			// against code 1000 passes but 999 waits.
			if (lastUpdate.get(i) == null ||
					lastUpdate.get(i) < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}

		if (!missingPartitions.isEmpty()) {
			LOGGER.info("Still need to wait on following partitions before voting: " +
					missingPartitions.stream().sorted().collect(Collectors.joining(", ")));
			return false;
		}
		return true;
	}

	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		return
				VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
						.contains(
								analysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState());
	}

	/** Loads and sets the {@link #latestCodeTimestamp} */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		if (latestCodeTimestamp != null) {
			return;
		}

		IBranchingLayer tokenElementBranchingLayer =
				openBranchingLayerInProject("content", TokenElementIndex.class);
		// The newest commit at or before the scheduling time that changed content, which may be
		// older than the scheduling commit itself.
		BranchCommitInfo newestCodeCommit = tokenElementBranchingLayer.getNewestCommitBeforeOrAt(
						schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp());
		if (newestCodeCommit == null) {
			latestCodeTimestamp = OptionalLong.empty();
		} else {
			latestCodeTimestamp = OptionalLong.of(newestCodeCommit.getTimestamp());
		}
	}

	/**
	 * Attempt to perform the vote operation.
	 * Throws a {@link VotingException} whenever the voting is impossible and should not be retried anymore.
	 */
	protected abstract void performVoting(SchedulingParameters schedulingParameters,
										  VotingInput votingInput) throws StorageException, VotingException;

	/**
	 * Logs the findings that were commented upon with their ids.
	 */
	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit,
													 List<TrackedFinding> commentedFindings) {
		LOGGER.info(MARKER, () -> "Commenting the following findings for " + sourceCommit + ":\n" +
				commentedFindings.stream()
						.map(TrackedFinding::toStringWithId)
						.collect(Collectors.joining("\n")));
	}

	private static boolean isVotingOrDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isVotingEnabled(connector) || isDetailedLineCommentsEnabled(connector);
	}

	/**
	 * @return whether voting is enabled via the given connector.
	 */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		// Unset options fall back to the default given here; any value other than "true", ignoring
		// case, reads as false.
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/**
	 * @return whether detailed line comments are enabled via the given connector.
	 */
	public static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/**
	 * @return whether an aggregated comment should be written for this connector.
	 */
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

	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");
		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		// The stored value must exactly match an enum constant name, for example "TOP"; any other
		// value throws IllegalArgumentException.
		return Enum.valueOf(EFindingsBadgePosition.class, optionValue);
	}

	private static boolean isOptionEnabled(String optionName, boolean defaultValue,
										   ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(optionValue);
	}

	/** Return the connector associated with the given repositoryIdentifier */
	protected abstract Optional<ConnectorConfiguration> getConnector(String repositoryIdentifier) throws StorageException;

	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(
			CommitDescriptor commit) throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	/**
	 * Option values for the {@code Findings badge position} option specifying whether the findings badge is inserted at the top or bottom of
	 * comment text.
	 */
	public enum EFindingsBadgePosition {
		TOP,
		BOTTOM
	}

	/** Parameters for creating or updating a vote. */
	protected static class SchedulingParameters {
		/** The commit we schedule the voting job on. */
		public final CommitDescriptor schedulingCommit;
		/** The most recent commit for the current {@link #connector}. */
		public final ParentedCommitDescriptor latestCommitForConnector;
		/** The most recent log for the current {@link #connector}. */
		public final RepositoryLogEntry latestLogForConnector;
		/** The connector configuration for the repository to vote on. */
		public final ConnectorConfiguration connector;
		/** A {@link MelnevoCommitLinkProvider} for creating links to commits in the UI. */
		public final MelnevoCommitLinkProvider linkProvider;

		private SchedulingParameters(
				CommitDescriptor schedulingCommit,
				ParentedCommitDescriptor latestCommitForConnector,
				RepositoryLogEntry latestLogForConnector,
				ConnectorConfiguration connector,
				MelnevoCommitLinkProvider linkProvider) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		/**
		 * Reads history as of the scheduling commit on its branch, matching how the indexes in
		 * openIndexes and the path view are opened.
		 */
		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption.readTimestamp(
					schedulingCommit.getBranchName(),
					schedulingCommit.getTimestamp());
		}
	}
}
