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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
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
 * Base trigger for voting on commits.
 *
 * Subclasses implement the connector-specific voting logic.
 */
public abstract class CommitVotingTriggerBase<VotingInput> extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Logger marker for voting-related log messages. */
	@SuppressWarnings("javadoc")
	public static final Marker MARKER = MarkerManager.getMarker("Voting");

	private ExternalResultsPartitionLastUpdateIndex lastUpdateIndex;

	private BranchAnalysisStateIndex analysisStateIndex;

	/** Index for meta multi-project configuration information. */
	protected MetaIndex metaIndex;

	/** The {@link RepositoryLogIndex} of the project. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** Index with Melnevo administration options. */
	protected ServerOptionIndex serverOptionIndex;

	/** Index for accessing original paths relative to a repository */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;

	private VotingRecordIndex votingRecordIndex;

	/** Timestamp of the newest code commit at or before the scheduling commit; initialized lazily. */
	private OptionalLong latestCodeTimestamp;

	@Override
	public final void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		openIndexes(schedulingCommit);
		// The recorder wraps the whole run and receives its result or its VotingException, so skip
		// reasons reach the voting record. Indexes are opened first because the recorder already
		// uses the voting record and repository log indexes.
		new VotingRecorder(votingRecordIndex, repositoryLogIndex, schedulingCommit).record(
				() -> execute(schedulingCommit)
		);
	}

	private boolean execute(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		// Both checks throw the same skip message. Ignored branches are filtered here, so
		// subclasses must not repeat that check in isRelevantCommit.
		if (SchedulingConstants.isOnIgnoredBranch(schedulingCommit)) {
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		}

		if (PreCommitUtils.isPrecommitCommit(schedulingCommit) || !isRelevantCommit(schedulingCommit)) {
			throw new VotingException.Skipped("Commit is not relevant or on an ignored branch");
		}

		return processCommit(schedulingCommit);
	}

	private boolean processCommit(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		var latestRelevantCommitByRepositoryIdentifier = getLatestRelevantCommitOnBranchByRepositoryIdentifier(
				schedulingCommit);

		// An empty map means no repository has a relevant commit up to the scheduling commit, so
		// the run is recorded as skipped instead of reporting that no vote was cast.
		if (latestRelevantCommitByRepositoryIdentifier.isEmpty()) {
			throw new VotingException.Skipped(
					"No commits found for scheduling commit " + schedulingCommit + " which are relevant for voting.");
		}
		// Each repository is handled separately. The result is true if at least one repository
		// received a vote, and "|=" keeps later repositories from resetting an earlier success.
		boolean voted = false;
		for (var latestCommitAndLogEntry : latestRelevantCommitByRepositoryIdentifier.values()) {

			RepositoryLogEntry latestLogEntry = latestCommitAndLogEntry.getSecond();
			Optional<ConnectorConfiguration> connector = getVotingConnector(
					latestLogEntry
			);
			// A repository without a matching connector of this trigger's type is left out, and
			// the remaining repositories are still processed.
			if (connector.isEmpty()) {
				continue;
			}
			// Links point to the latest state of the branch, not to the scheduling commit itself.
			MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
					BaseUrlOption.getBaseUrl(serverOptionIndex), getProjectAlias(),
					CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName())
			);
			SchedulingParameters schedulingParams = new SchedulingParameters(
					schedulingCommit, latestCommitAndLogEntry
					.getFirst(), latestLogEntry, connector
					.get(), linkProvider
			);
			voted |= processLatestCommitForRepository(
					schedulingParams);
		}
		return voted;
	}

	/**
	 * @return Returns the type of {@link ERepositoryConnector} which this trigger post votes to
	 */
	protected abstract ERepositoryConnector getRepositoryConnector();

	/**
	 * Returns the voting connector for the given repository log entry, or an empty optional if no connector matches
	 * the repository identifier of the entry.
	 */
	protected Optional<ConnectorConfiguration> getVotingConnector(RepositoryLogEntry repositoryLogEntry)
			throws StorageException {
		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils.getRepositoryConnectors(metaIndex,
				getRepositoryConnector()
		);
		// Throws if the project has no connector of this trigger's type at all. This differs from
		// an identifier mismatch, which only yields an empty result.
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() + " in project configuration."
		);

		String repositoryIdentifier = repositoryLogEntry.getRepositoryIdentifier();
		return relevantVotingConnectors.stream()
				.filter(connector -> connector.getIdentifier()
						.equals(repositoryIdentifier)).findAny();
	}

	private boolean processLatestCommitForRepository(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		// Reopened for every repository because the path view is bound to that connector's
		// identifier. It reads the branch state at the scheduling commit's timestamp.
		this.repositoryPathView = openIndexInProject(RepositoryOriginalPathIndex.class,
					  HistoryAccessOption.readTimestamp(schedulingParams.schedulingCommit.getBranchName(),
							  schedulingParams.schedulingCommit.getTimestamp()
					  )
		).createView(schedulingParams.connector.getIdentifier());
		initializeForSchedulingParameters(schedulingParams);
		VotingInput input = calculateVotingInput(schedulingParams);
		// The voting input is computed and persisted before shouldVote runs, so it is stored even
		// in shadow mode, for an already voted commit, or while uploads are still pending.
		persistVotingInput(schedulingParams, input);
		if (!shouldVote(schedulingParams)) {
			return false;
		} else {
			performVoting(schedulingParams, input);
			return true;
		}

	}

	/**
	 * Allows connector voting triggers to initialize themselves with {@link SchedulingParameters}. May be called
	 * multiple times so implementations should check that a given parameter has not yet been initialized yet.
	 */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException {
		// Hook for subclasses
	}

	/**
	 * Decides, if a vote is necessary.
	 */
	private boolean shouldVote(SchedulingParameters schedulingParams) throws StorageException {
		// Shadow mode stops every vote, but the calculated input has already been persisted.
		boolean shadowMode = ShadowModeOption.isShadowModeEnabled(indexLayer.openGlobalStorageSystem());
		if (shadowMode) {
			return false;
		}
		// Prevents a second vote when the trigger runs again for a commit that was already voted
		// on successfully.
		if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingParams.schedulingCommit)) {
			// Do not vote again for a commit
			return false;
		}
		if (!isVotingOrDetailedLineCommentsEnabled(schedulingParams.connector)) {
			return false;
		}
		if (!isVotingRelevantAnalysisState(schedulingParams.schedulingCommit)) {
			return false;
		}

		// Loaded per connector because each repository has its own named commit tree index.
		CommitTree commitTree = getCommitTreeIndex(
				schedulingParams.connector).loadTree();
		// Once a newer commit exists on the branch, the vote is left to the run for that newer
		// commit.
		if (isNotLatestCommitOnBranch(schedulingParams.schedulingCommit, commitTree)) {
			return false;
		}

		if (!areExternalUploadsReady(schedulingParams.schedulingCommit, schedulingParams.connector)) {
			return false;
		}

		return true;
	}

	/**
	 * Calculate all the information that is used for voting and commenting on commits on remote servers later.
	 */
	protected abstract VotingInput calculateVotingInput(SchedulingParameters schedulingParams)
			throws VotingException, StorageException;

	/**
	 * Persists the information that is used for voting
	 */
	protected abstract void persistVotingInput(SchedulingParameters schedulingParams, VotingInput input)
			throws StorageException, VotingException;

	/**
	 * Returns <code>true</code> if the latest commit contained in the commit tree for the branch of the scheduling
	 * commit is newer than the scheduling commit.
	 */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit, CommitTree commitTree) {
		// Calls get() without a check, so a branch missing from the commit tree throws
		// NoSuchElementException.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName()).get();
		ICommitTreeNode node = commitTree.getNodeByRevision(
				new CommitTreeRevision(latestRevision, schedulingCommit.getBranchName()));

		// Compares the adjusted timestamp of the branch head against the raw timestamp of the
		// scheduling commit. An equal timestamp counts as latest.
		if (node.getAdjustedTimestamp().getAsLong() > schedulingCommit.getTimestamp()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the commit tree index matching the given connector
	 */
	private CommitTreeIndex getCommitTreeIndex(ConnectorConfiguration connector) throws StorageException {
		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(connector.getIdentifier());
		return openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null);
	}

	/**
	 * Open the required index in order. May be overwritten in order to open additional indexes.
	 */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {

		this.lastUpdateIndex = openIndexInProject(ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()
				)
		);
		this.metaIndex = openIndexInProject(MetaIndex.class);
		this.repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		this.serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		this.analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		this.votingRecordIndex = openIndexInProject(VotingRecordIndex.class);
	}


	/**
	 * Subclasses should override and implement their specific commit checks here. Should not check if the commit is
	 * on an ignored branch, as this is already done by this base.
	 *
	 * @return true if the commit should be processed
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/**
	 * Determines, per repository identifier, the latest relevant commit on the branch of the scheduling commit that is
	 * not newer than the scheduling commit.
	 */
	private Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> getLatestRelevantCommitOnBranchByRepositoryIdentifier(
			CommitDescriptor schedulingCommit
	)
			throws StorageException {
		// Keyed by repository identifier. Later commits in branch order overwrite earlier ones, so
		// each repository keeps the last relevant entry that is not newer than the scheduling
		// commit.
		Map<String, Pair<ParentedCommitDescriptor, RepositoryLogEntry>> latestRelevantCommitOnBranchByRepositoryIdentifier = new HashMap<>();
		List<ParentedCommitDescriptor> commitsOnBranch = openIndexInProject(CommitDescriptorIndex.class)
				.getCommitsForBranch(schedulingCommit.getBranchName());

		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);
		// Walks commits and log entries pairwise by index. This relies on getEntries returning one
		// entry per commit in the same order, with null for a commit that has no log entry.
		CollectionUtils.forEachWithException(commitsOnBranch, repositoryLogEntries, (commitObject, logEntryObject) -> {
			ParentedCommitDescriptor commit = (ParentedCommitDescriptor) commitObject;
			RepositoryLogEntry repositoryLogEntry = (RepositoryLogEntry) logEntryObject;
			// A null log entry, a commit newer than the scheduling commit, or an entry the
			// subclass rejects never reaches the map. If every commit is filtered this way, the
			// map stays empty and processCommit skips the vote.
			if (repositoryLogEntry == null || commit.getTimestamp() > schedulingCommit.getTimestamp() ||
					!isRelevantLogEntry(repositoryLogEntry)) {
				// Skip commits without repository log, after the scheduling commit or not relevant
				return;
			}
			latestRelevantCommitOnBranchByRepositoryIdentifier.put(repositoryLogEntry.getRepositoryIdentifier(),
					Pair.createPair(commit, repositoryLogEntry)
			);
		});

		return latestRelevantCommitOnBranchByRepositoryIdentifier;
	}


	/**
	 * Subclasses should override and specify more specific check such as whether the RepositoryLogEntry contains the
	 * expected build status for commenting (e.g. success / failure).
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry)
			throws StorageException;


	/**
	 * Check if the latest commit supplied to this trigger is ready for voting.
	 */
	private boolean areExternalUploadsReady(CommitDescriptor schedulingCommit, ConnectorConfiguration connector)
			throws StorageException {

		// A comma separated list. Blanks around names are trimmed and empty items are dropped, so
		// a value of " a, ,b " yields the partitions a and b. A null or blank value means there is
		// no requirement.
		String partitionsValue = connector.getOptionValue("Partitions Required for Voting");
		List<String> partitions = Arrays.stream(StringUtils.emptyIfNull(partitionsValue).split(",")).map(String::trim)
				.filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if (partitions.isEmpty()) {
			// If there are no relevant partitions, we skip that check
			return true;
		}

		// Computed at most once per trigger instance, so every connector in a run compares against
		// the same code timestamp.
		initializeLatestCodeTimestamp(schedulingCommit);
		if (latestCodeTimestamp.isEmpty()) {
			// If there cannot be determined a latest source code timestamp, we cannot wait for anything anyway
			return true;
		}

		// Assumes that the returned list lines up index by index with partitions and holds null
		// for a partition that has never been uploaded.
		List<Long> lastUpdate = lastUpdateIndex.getValues(partitions);
		List<String> missingPartitions = new ArrayList<>();
		for (int i = 0; i < lastUpdate.size(); i++) {
			// A partition counts as missing if it was never uploaded or was last updated before
			// the newest code commit. For example, code at 1000 and an upload at 999 means
			// waiting, while an upload at 1000 is enough.
			if (lastUpdate.get(i) == null || lastUpdate.get(i) < latestCodeTimestamp.getAsLong()) {
				missingPartitions.add(partitions.get(i));
			}
		}

		if (!missingPartitions.isEmpty()) {
			// Sorted so the log message is stable regardless of how the partitions were
			// configured.
			LOGGER.info("Still need to wait on following partitions before voting: " + missingPartitions.stream()
					.sorted().collect(Collectors.joining(", ")));
			return false;
		}
		return true;
	}

	/**
	 * Checks if the branch analysis is in a state relevant for voting.
	 */
	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		// Returns false when the branch analysis state is not in the set that allows voting or
		// commenting, so the vote is retried on a later run.
		return VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES.contains(
				analysisStateIndex.getAnalysisState(schedulingCommit.getBranchName()).getState());
	}

	/**
	 * Initializes {@link #latestCodeTimestamp} if not yet present. If available, it contains the timestamp of the
	 * newest code commit at or before the scheduling commit on its branch.
	 */
	private void initializeLatestCodeTimestamp(CommitDescriptor schedulingCommit) throws StorageException {
		// A null field means not computed yet. An empty OptionalLong means no code commit was
		// found, and that result is cached as well.
		if (latestCodeTimestamp != null) {
			// Only initialize once to ensure that the timestamp stays the same.
			return;
		}
		// Reads the branch history of the token element index in the content store. Its newest
		// commit at or before the scheduling timestamp marks the latest code change.
		IBranchingLayer tokenElementBranchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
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
	 * Perform the actual voting.
	 */
	protected abstract void performVoting(SchedulingParameters schedulingParams, VotingInput votingInput)
			throws StorageException, VotingException;

	/**
	 * Logs all findings commented for the given commit.
	 */
	public static void logCommentedFindingsForCommit(
			CommitDescriptor sourceCommit, List<TrackedFinding> commentedFindings
	) {
		LOGGER.info(MARKER, () -> "Commenting the following findings for " + sourceCommit + ":\n" +
				commentedFindings.stream().map(TrackedFinding::toStringWithId).collect(Collectors.joining("\n")));
	}

	/**
	 * Helper method that checks if at least one of voting and detailed line comments is enabled.
	 */
	private static boolean isVotingOrDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		// Even with voting disabled, the trigger continues so that detailed line comments can
		// still be posted.
		return isVotingEnabled(connector) || isDetailedLineCommentsEnabled(connector);
	}

	/**
	 * Indicates whether voting is enabled.
	 */
	public static boolean isVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Voting", true, connector);
	}

	/**
	 * Indicates whether Melnevo code line comments shall be provided as well.
	 */
	public static boolean isDetailedLineCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Detailed Line Comments", true, connector);
	}

	/**
	 * Indicates whether the findings are aggregated in a single Melnevo comment
	 */
	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	/**
	 * Indicates whether yellow/warning findings should be ignored for negative votes.
	 */
	protected static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	/**
	 * Indicates whether yellow/warning findings should be ignored for comments.
	 */
	protected static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/**
	 * Indicates whether voting should instead vote as a build status provider.
	 */
	protected static boolean isVoteAsBuildStatusEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Vote as build status", false, connector);
	}

	/**
	 * Indicates whether voting should use the pull requests review feature
	 */
	protected static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	/**
	 * Generically reads the Findings badge position from the corresponding connector option
	 */
	protected static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue("Findings badge position");
		// An unset option falls back to the default badge position. An unknown value makes valueOf
		// throw IllegalArgumentException, and the match is case sensitive.
		if (optionValue == null) {
			return WebHookBasedGitRepositoryConnectorDescriptorBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		return Enum.valueOf(EFindingsBadgePosition.class, optionValue);
	}

	/**
	 * Indicator whether an option of a boolean type is enabled or not.
	 */
	private static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		// An unset option uses the given default. Any value other than "true" (ignoring case)
		// parses as false, so a misspelled option disables the feature.
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(optionValue);
	}

	/**
	 * Builds the review comment trigger parameters for the given commit.
	 */
	protected ReviewCommentTriggerParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentTriggerParameters.create(commit, openProjectStorageSystem());
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the stores this base reads directly to those of the superclass. Subclasses reading
		// more stores must extend this set.
		return CollectionUtils.unionSet(super.getReadStores(),
				CollectionUtils.asHashSet(
						"repository-log", "external-results-partition-last-update",
						"_meta"
				));
	}

	@Override
	public Set<String> getWriteStores() {
		// The voting records store is written by the recorder that execute wraps around each run.
		return CollectionUtils.unionSet(super.getWriteStores(), CollectionUtils.asHashSet("voting-records"));
	}

	/**
	 * Determines where commenting badges should appear in relation to the rest of the comment
	 */
	public enum EFindingsBadgePosition {

		/** Badges should appear before the code comment */
		TOP,
		/** Badges should appear after the code comment */
		BOTTOM
	}

	/**
	 * Parameters calculated during preparing for voting. Can/should/must be expanded by more repository connector
	 * specific parameters by other trigger types.
	 */
	@SuppressWarnings("javadoc")
	protected static class SchedulingParameters {
		// The commit that triggered this trigger
		public final CommitDescriptor schedulingCommit;
		public final ConnectorConfiguration connector;
		// Link provider configured for the scheduling commit. And used for all links.
		public final MelnevoCommitLinkProvider linkProvider;
		// Latest commit for the scheduled connector as determined during {@link #getLatestRelevantCommitOnBranchByRepositoryIdentifier}.
		public final ParentedCommitDescriptor latestCommitForConnector;
		// The corresponding log-entry for {@link #latestCommitForConnector}.
		public final RepositoryLogEntry latestLogForConnector;

		private SchedulingParameters(
				CommitDescriptor schedulingCommit, ParentedCommitDescriptor latestCommitForConnector,
				RepositoryLogEntry latestLogForConnector, ConnectorConfiguration connector,
				MelnevoCommitLinkProvider linkProvider
		) {
			this.schedulingCommit = schedulingCommit;
			this.latestCommitForConnector = latestCommitForConnector;
			this.latestLogForConnector = latestLogForConnector;
			this.connector = connector;
			this.linkProvider = linkProvider;
		}

		/**
		 * The branch state at the scheduling commit's timestamp, the same view used for the
		 * original path index.
		 */
		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption
					.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
	}
}
