/*
 * Casts a fresh Gerrit vote after findings are blacklisted on a Gerrit branch. execute checks a
 * chain of gates, then reads the blacklist commit from the staging index at the scheduling
 * commit's original timestamp. processBlacklistCommit filters that commit's events and picks the
 * last real commit on the branch. It skips the vote if one was already recorded at or after the
 * blacklist timestamp, or if that commit is not the branch's newest. Voting runs through
 * VotingRecorder, which invokes executeVoting to build and run a GerritAnalysisResultUploader.
 * Indexes, the voting record index and the feature flags come from GerritTriggerBase fields shared
 * by all these methods.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InteractionLogMessage;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Performs voting when a finding is blacklisted/invalidated.
 */
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Logged together with the exception whenever a tracked finding lookup fails in
	 * getFindingOnBranch.
	 */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";
	/**
	 * Declares the commit tree index named "finding-blacklist-commit-tree" as this trigger's delta
	 * source.
	 */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "finding-blacklist-commit-tree")
	private KeyDelta commitTreeDelta;
	/**
	 * Staging store for blacklist commits; it is opened per read at a fixed branch and timestamp
	 * by openFindingBlacklistStagingIndex.
	 */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;
	/**
	 * Maps a possibly adjusted scheduling timestamp back to its original, which is the key the
	 * staging index is read under.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Loaded in processBlacklistCommit to tell whether the chosen commit is still the newest on
	 * its branch.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	public void execute() throws StorageException {
		// Only Gerrit change branches are voted on; any other branch ends the trigger immediately.
		if (!GerritUtils.isGerritBranch(getSchedulingCommit().getBranchName())) {
			return;
		}
		// Shadow mode suppresses all external interaction, and a project without a Gerrit
		// connector has nowhere to send a vote.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex) || !projectHasGerritConnector()) {
			return;
		}

		if (!isVotingOrCommentingEnabled()) {
			return;
		}

		// Votes only while the branch's analysis state is one of the voting-relevant states, so a
		// branch still being analysed gets no vote.
		if (!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES.contains(
				branchAnalysisStateIndex.getAnalysisState(getSchedulingCommit().getBranchName()).getState())) {
			return;
		}
		// When no adjustment is recorded, the optional is empty and the scheduling commit's own
		// timestamp is used below.
		OptionalLong originalTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp(getSchedulingCommit().getBranchName(), getSchedulingCommit().getTimestamp());

		CommitDescriptor commitToRead = new CommitDescriptor(getSchedulingCommit().getBranchName(),
				originalTimestamp.orElse(getSchedulingCommit().getTimestamp()));
		FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(commitToRead,
				findingBlacklistStagingBranchingLayer).getCommitInfo();
		// A missing staging entry is logged as an error and no vote is cast.
		if (findingBlacklistCommit == null) {
			LOGGER.error(LoggingUtils.INTERACTION, "No blacklist commit found for commit " + commitToRead);
			return;
		}
		processBlacklistCommit(findingBlacklistCommit);
	}

	/**
	 * All events in one blacklist commit share that commit's branch, so this method votes at most
	 * once per call.
	 */
	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit) throws StorageException {
		Collection<FindingBlacklistEvent> votingRelevantBlacklistEvents = retainVotingRelevantEvents(
				findingBlacklistCommit);
		// The branch name never changes inside the loop, so add succeeds only for the first event.
		// For example, with three relevant events only the first in iteration order is voted on,
		// and its type appears in the reason.
		Set<String> scheduledBranches = new HashSet<>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();
		for (FindingBlacklistEvent findingBlacklistEvent : votingRelevantBlacklistEvents) {
			if (!scheduledBranches.add(branchName)) {
				continue;
			}
			// The vote goes to the last real commit on the branch, found from the branch's commit
			// descriptors and the repository log, not to the blacklist commit itself.
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils.getLastRealCommitOnBranch(
					indexes.commitDescriptorIndex.getCommitsForBranch(branchName), indexes.repositoryLogIndex);
			if (schedulingCommit.isEmpty()) {
				LOGGER.error(LoggingUtils.INTERACTION, "Could not find viable commit on branch of: " + branchName);
				continue;
			}

			// Skips a duplicate vote when a successful one is already recorded at or after the
			// blacklist commit's timestamp.
			if (votingRecordIndex.isMarkedAsSuccessfullyVotedAtTimestampOrNewer(schedulingCommit.get(),
					findingBlacklistCommit.getCommit().getTimestamp())) {
				continue;
			}

			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled, isVotingEnabled);
			CommitTree commitTree = commitTreeIndex.loadTree();
			// Returns instead of continuing: if the commit is no longer the newest on its branch,
			// the newer commit carries the vote and this trigger stops.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit.get(), commitTree)) {
				return;
			}
			// For example, an event of type T whose info has timestamp 1234 yields "Voted after
			// blacklisting event T: 1234". An event without blacklist info ends in "No timestamp
			// available.".
			String reason = "Voted after blacklisting event " + findingBlacklistEvent.getType() + ": " +
					findingBlacklistEvent.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp)
							.map(String::valueOf)
							.orElse("No timestamp available.");
			// The voting call runs inside VotingRecorder together with the voting record index,
			// the repository log, the target commit and the reason.
			new VotingRecorder(votingRecordIndex, indexes.repositoryLogIndex, schedulingCommit.get(), reason)
					.record(() -> executeVoting(findingBlacklistEvent, schedulingCommit.get(),
							gerritConfigurationParameters, reason));
		}
	}

	/**
	 * Exceptions from the uploader propagate to VotingRecorder. True is returned only after the
	 * upload finishes and the interaction is logged.
	 */
	private boolean executeVoting(FindingBlacklistEvent findingBlacklistEvent,
			ParentedCommitDescriptor schedulingCommit, GerritConfigurationParameters gerritConfigurationParameters,
			String reason) throws StorageException, VotingException {
		// Links point at the latest state of the branch, not at the scheduling commit's timestamp.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(serverOptionIndex), getProjectId(),
				CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));
		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);
		String repositoryIdentifier = getGerritRepositoryConnector(indexes.metaIndex).getIdentifier();
		ExternalCredentials accountCredentials = getAccountCredentials();
		// The serialized blacklist event is passed to the uploader together with the review label,
		// authentication mode, credentials and comment engine. One argument is passed as null.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit,
				findingBlacklistEvent.serialize(), reviewLabel,
				ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), indexes,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex, null, gerritConfigurationParameters,
				linkProvider, accountCredentials, getVoteIncludeSupport(), repositoryIdentifier, reviewCommentEngine);

		gerritAnalysisResultUploader.execute();

		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(reason, accountCredentials.uri, repositoryIdentifier));
		return true;
	}

	/**
	 * Without the ignore-yellow option every event counts. With it, only events whose tracked
	 * finding is currently RED are kept, so blacklisting a YELLOW finding causes no vote.
	 */
	private Collection<FindingBlacklistEvent> retainVotingRelevantEvents(FindingBlacklistCommit commit) {
		if (!isIgnoreYellowFindingsForVotesEnabled) {
			return commit.getBlacklistEvents();
		}

		return CollectionUtils.filterToSet(commit.getBlacklistEvents(), findingBlacklistEvent -> {
			// A finding that cannot be found, or whose lookup fails, is not treated as RED.
			return getFindingOnBranch(findingBlacklistEvent.getFindingId())
					.map(finding -> finding.getAssessment() == ETrafficLightColor.RED).orElse(false);
		});
	}

	/**
	 * Opens a read-only view of the staging store at the commit's branch and timestamp. Each call
	 * creates a new index instance.
	 */
	private static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IBranchingLayer findingBlacklistStagingBranchingLayer) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());

		return new FindingBlacklistStagingIndex(
				findingBlacklistStagingBranchingLayer.openStore(historyAccessOption));
	}

	/**
	 * Returns true if this project has at least one connector of type {@link ERepositoryConnector#GERRIT}
	 */
	private boolean projectHasGerritConnector() throws StorageException {
		return !getGerritConnectors(indexes.metaIndex).isEmpty();
	}

	/**
	 * A StorageException is logged and reported as an empty result, which
	 * retainVotingRelevantEvents treats as not RED.
	 */
	private Optional<TrackedFinding> getFindingOnBranch(String findingId) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = reviewCommentTriggerParameters.trackedFindingsByIdIndex;
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			LOGGER.error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}

	/**
	 * Gets the {@link ERepositoryConnector#GERRIT} connector of the project.
	 * <p>
	 * Currently, only one gerrit connector per project is allowed. If there is a project with multiple configured, an
	 * exception is thrown.
	 */
	public static ConnectorConfiguration getGerritRepositoryConnector(MetaIndex projectMetaIndex)
			throws StorageException, AssertionError {
		// The assertion fails when more than one Gerrit connector is configured. With exactly one
		// connector, that connector is returned.
		List<ConnectorConfiguration> connectors = getGerritConnectors(projectMetaIndex);
		CCSMAssert.isFalse(connectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");
		return CollectionUtils.getAny(connectors);
	}

	/**
	 * Gets the {@link ERepositoryConnector#GERRIT} connectors of the project.
	 */
	public static List<ConnectorConfiguration> getGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		// Connectors are matched by the readable name of the GERRIT connector type from the
		// project configuration in the meta index.
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
