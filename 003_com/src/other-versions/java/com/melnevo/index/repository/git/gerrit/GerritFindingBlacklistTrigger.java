/*
 * Sends a Gerrit vote and review comments after the finding blacklist changes on a Gerrit branch.
 * execute passes a chain of guards: Gerrit branch, shadow mode off, a Gerrit connector present,
 * voting or commenting enabled, and a relevant analysis state. It then reads the blacklist staging
 * commit at the scheduling commit's original timestamp, if one is recorded. processBlacklistCommit
 * filters the commit's events, picks the last real commit on the branch, and skips it if it was
 * already voted on or is no longer latest. It then hands executeVoting to a VotingRecorder, which
 * runs a GerritAnalysisResultUploader with the serialized event.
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
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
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
 * Triggers sending of a vote to Gerrit regarding the blacklist update.
 * <p>
 * This is performed just after a blacklist update happens.
 */
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used only when reading a tracked finding fails in getFindingOnBranch.
	 */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";

	@DeltaSource(value = CommitTreeIndex.class, indexName = "finding-blacklist-commit-tree")
	private KeyDelta commitTreeDelta;

	/**
	 * Not read directly; openFindingBlacklistStagingIndex opens a store from it at a given branch
	 * and timestamp.
	 */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Loaded in processBlacklistCommit to check whether the chosen commit is still the latest on
	 * its branch.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (!GerritUtils.isGerritBranch(getSchedulingCommit().getBranchName())) {
			// This trigger only runs on Gerrit branches, as other branches (e.g. state:latest branches) do not carry
			// the voting-related information we need.
			return;
		}
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			// In shadow mode, Gerrit should not be notified about voting.
			return;
		}
		// Without any Gerrit connector in the project meta index there is nowhere to vote; this
		// check also means getGerritRepositoryConnectorId later sees at least one connector.
		if (!projectHasGerritConnector()) {
			return;
		}

		if (!isVotingOrCommentingEnabled()) {
			return; // short-circuit
		}

		if (!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(this.branchAnalysisStateIndex.getAnalysisState(getSchedulingCommit().getBranchName())
						.getState())) {
			// Only vote or comment for branches in a relevant analysis state.
			return;
		}

		// translate timestamp for "original" commit
		OptionalLong originalTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp(getSchedulingCommit().getBranchName(), getSchedulingCommit().getTimestamp());

		// If we have a translated (original) timestamp, load the blacklist at that point.
		CommitDescriptor commitToRead = new CommitDescriptor(getSchedulingCommit().getBranchName(),
				originalTimestamp.orElse(getSchedulingCommit().getTimestamp()));

		// Reads at the original timestamp when the adjustment index has one, otherwise at the
		// scheduling commit's own timestamp, so the blacklist state matches the commit as it was
		// recorded.
		FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(commitToRead,
				this.findingBlacklistStagingBranchingLayer).getCommitInfo();

		// A missing staging commit is logged and ends the trigger without voting.
		if (findingBlacklistCommit == null) {
			LOGGER.error("No blacklist commit found for commit " + commitToRead);
			return;
		}

		processBlacklistCommit(findingBlacklistCommit);
	}

	/**
	 * An empty result from retainVotingRelevantEvents means the loop body never runs and nothing
	 * is voted.
	 */
	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit) throws StorageException {
		// If we are not going to vote for anything relevant, we can skip all of this.
		Collection<FindingBlacklistEvent> votingRelevantBlacklistEvents = retainVotingRelevantEvents(
				findingBlacklistCommit);

		Set<String> scheduledBranches = new HashSet<>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();
		for (FindingBlacklistEvent findingBlacklistEvent : votingRelevantBlacklistEvents) {
			// branchName is fixed for the whole loop, so only the first relevant event gets past
			// this check; every later event is skipped here.
			if (!scheduledBranches.add(branchName)) {
				// We only need to schedule us once per branch.
				continue;
			}

			// Chooses the commit to vote on from the branch's analysed commits and the repository
			// log; an empty result is logged and that event is skipped.
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils.getLastRealCommitOnBranch(
					indexes.commitDescriptorIndex.getCommitsForBranch(branchName), indexes.repositoryLogIndex);

			if (schedulingCommit.isEmpty()) {
				LOGGER.error("Could not find viable commit on branch of: " + branchName);
				continue;
			}

			if (votingRecordIndex.isMarkedAsSuccessfullyVoted(schedulingCommit.get())) {
				// We don't need to vote again if we already have.
				continue;
			}

			// Built from the trigger's flags, so it is the same for every event.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled, isVotingEnabled);

			CommitTree commitTree = commitTreeIndex.loadTree();
			// This is a return, not a continue: once the chosen commit is not the latest on its
			// branch, the whole method ends.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit.get(), commitTree)) {
				return;
			}
			// For example, an event of type T whose blacklist info has timestamp 42 gives "Voted
			// after blacklisting event T: 42"; without blacklist info the text ends in "No
			// timestamp available.".
			String reason = "Voted after blacklisting event " + findingBlacklistEvent.getType() + ": "
					+ findingBlacklistEvent.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp)
					.map(String::valueOf).orElse("No timestamp available.");

			// The recorder is given the voting record index, the repository log, the commit and
			// the reason; the lambda runs executeVoting for this event.
			new VotingRecorder(votingRecordIndex, indexes.repositoryLogIndex, schedulingCommit.get(), reason)
					.record(() -> executeVoting(findingBlacklistEvent, schedulingCommit.get(),
							gerritConfigurationParameters));
		}
	}

	private boolean executeVoting(FindingBlacklistEvent findingBlacklistEvent,
			ParentedCommitDescriptor schedulingCommit, GerritConfigurationParameters gerritConfigurationParameters)
			throws StorageException, VotingException {
		// Links point at the latest state of the branch, not at the exact scheduling commit.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(this.serverOptionIndex), getProjectAliasOrId(),
				CommitDescriptor.latestOnBranch(schedulingCommit.getBranchName()));

		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);

		// The serialized blacklist event is passed to the uploader together with the review label,
		// the authentication mode looked up by name, credentials and the single Gerrit connector
		// id.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit,
				findingBlacklistEvent.serialize(), this.reviewLabel,
				ERestClientAuthenticationMode.fromId(this.restClientAuthenticationModeName), this.indexes,
				this.reviewCommentTriggerParameters.trackedFindingsByIdIndex, gerritConfigurationParameters,
				linkProvider, getAccountCredentials(), getVoteIncludeSupport(),
				getGerritRepositoryConnectorId(this.projectMetaIndex), reviewCommentEngine);
		gerritAnalysisResultUploader.execute();

		// Returns true whenever the upload finishes; failures show up only as the declared
		// exceptions.
		return true;
	}

	private Collection<FindingBlacklistEvent> retainVotingRelevantEvents(FindingBlacklistCommit commit) {
		// When yellow findings count for votes, every blacklist event is relevant and the list is
		// returned unfiltered.
		if (!this.isIgnoreYellowFindingsForVotesEnabled) {
			return commit.getBlacklistEvents();
		}

		// Keeps an event only if its finding is found in the tracked findings index with a RED
		// assessment; the result is a set, so equal events collapse.
		return CollectionUtils.filterToSet(commit.getBlacklistEvents(), findingBlacklistEvent -> {
			// Findings that are not in the index or could not be read are dropped. Only
			// red findings are kept.
			return getFindingOnBranch(findingBlacklistEvent.getFindingId())
					.map(finding -> finding.getAssessment() == ETrafficLightColor.RED).orElse(false);
		});
	}

	/**
	 * Gives a view of the staging index as of the commit's branch and timestamp.
	 */
	private static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IBranchingLayer findingBlacklistStagingBranchingLayer) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());
		return new FindingBlacklistStagingIndex(findingBlacklistStagingBranchingLayer.openStore(historyAccessOption));
	}

	private boolean projectHasGerritConnector() throws StorageException {
		return !GerritAnalysisResultUploadTrigger.getGerritConnectors(projectMetaIndex).isEmpty();
	}

	/**
	 * A null lookup or a StorageException both yield empty; the exception is logged, so a read
	 * failure drops the event instead of aborting the filter.
	 */
	private Optional<TrackedFinding> getFindingOnBranch(String findingId) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = this.reviewCommentTriggerParameters.trackedFindingsByIdIndex;
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			LOGGER.error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}

	private static String getGerritRepositoryConnectorId(MetaIndex projectMetaIndex)
			throws StorageException, AssertionError {
		List<ConnectorConfiguration> gerritConnectors = GerritAnalysisResultUploadTrigger
				.getGerritConnectors(projectMetaIndex);
		// With more than one connector the assertion fails; with exactly one, getAny returns it.
		// The zero case is excluded by the guard in execute.
		CCSMAssert.isFalse(gerritConnectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");
		return CollectionUtils.getAny(gerritConnectors).getIdentifier();
	}

}
