/*
 * Gerrit-specific commit-voting trigger. It decides which commits are worth voting on, then builds
 * an uploader together with the voting input that uploader computes, and later persists or uploads
 * that input. Fields such as indexLayer, metaIndex, votingRecordIndex, analysisStateIndex,
 * repositoryLogIndex and jobDescriptor come from the base class, whose hooks are overridden here.
 * calculateVotingInput returns the uploader paired with its input, so persistVotingInput and
 * performVoting act through the same uploader instance. Only the newest patch set of a change
 * counts as relevant, and the uploader also receives the findings of the most recent earlier patch
 * set that was voted on.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Calculates and uploads the voting results for Gerrit.
 */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase<Pair<GerritAnalysisResultUploader, GerritVotingInput>> {

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GERRIT;
	}

	@Override
	protected Pair<GerritAnalysisResultUploader, GerritVotingInput> calculateVotingInput(SchedulingParameters schedulingParams) throws StorageException, VotingException {
		// Non-Gerrit branches end with the Skipped variant rather than Error, so they are treated
		// as not applicable instead of failed.
		if (!GerritUtils.isGerritBranch(schedulingParams.schedulingCommit.getBranchName())) {
			throw new VotingException.Skipped("Not a Gerrit branch.");
		}
		ConnectorConfiguration connector = schedulingParams.connector;

		// Without an account the uploader cannot be built, so a missing credentials entry is
		// reported as an error instead of a skip.
		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector, indexLayer);
		if (accountCredentialsOptional.isEmpty()) {
			throw new VotingException.Error("Gerrit account credentials not found");
		}
		ExternalCredentials externalCredentials = accountCredentialsOptional.get();

		// The four connector flags are read once and bundled; the voting flag is read again below
		// to choose the finding cluster strategy.
		GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
				isIgnoreYellowFindingsForVotesEnabled(connector),
				isIgnoreYellowFindingsForCommentsEnabled(connector),
				isDetailedLineCommentsEnabled(connector),
				isVotingEnabled(connector)
		);

		// The same trigger parameters feed the cluster strategy, the comment engine and, through
		// their tracked findings index, the uploader.
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(schedulingParams.schedulingCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(isVotingEnabled(connector),
				reviewCommentTriggerParameters);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters, findingClusterStrategy,
				repositoryPathView, schedulingParams.schedulingCommit, schedulingParams.linkProvider);
		// This may be null when no earlier voted patch set of this change is in live analysis; the
		// uploader receives it as is.
		TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex = getTrackedFindingsByIdIndexForLatestVotedPatchSet(GerritUtils.parseGerritBranch(schedulingParams.schedulingCommit.getBranchName()));
		GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);

		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingParams.schedulingCommit,
				jobDescriptor.getParameter(),
				getReviewLabel(connector),
				getRestClientAuthenticationMode(connector),
				indexes,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex,
				latestVotedPatchSetFindingsIndex,
				gerritConfigurationParameters,
				schedulingParams.linkProvider,
				externalCredentials,
				getVoteIncludeExcludePatterns(connector),
				connector.getIdentifier(),
				reviewCommentEngine);

		// The uploader computes the voting input itself; keeping both in the pair lets the later
		// persist and vote hooks reuse this uploader and its configuration.
		return Pair.createPair(gerritAnalysisResultUploader, gerritAnalysisResultUploader.calculateVotingInput());
	}

	/**
	 * Returns the tracked findings index of the newest older patch set of the same change that has been voted on and
	 * is in live analysis. Returns null if there is no such patch set.
	 */
	private TrackedFindingsByIdIndex getTrackedFindingsByIdIndexForLatestVotedPatchSet(GerritPatchSetInfo currentPatchSet) throws StorageException, VotingException.Error {
		// Every patch-set branch of the same change starts with this prefix, which is how sibling
		// patch sets are found among all known branch names.
		String changeBranchNamePrefix = currentPatchSet.getChangeBranchNamePrefix();

		CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));

		// Sorted by GerritPatchSetInfo's natural order and reversed, so index 0 holds the greatest
		// patch set and later indices hold older ones.
		List<GerritPatchSetInfo> patchSets = commitTree.getAllKnownBranchNames().stream()
				.filter(branchName -> branchName.startsWith(changeBranchNamePrefix))
				.map(GerritUtils::parseGerritBranch)
				// sort in reverse order
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.toList());

		// The patch set being voted on must be the greatest one known; if another sorts above it,
		// a newer patch set arrived meanwhile and voting is aborted.
		if (!currentPatchSet.equals(patchSets.get(0))) {
			throw new VotingException.Error("Unexpectedly encountered newer Gerrit patch set while voting: " + patchSets.get(0));
		}

		// Index 0 is the current patch set, so the search starts at 1 and walks older patch sets
		// greatest-first; the first match ends the search.
		for (int i = 1; i < patchSets.size(); i++) {
			String gerritBranchName = patchSets.get(i).getBranchName();

			PairList<CommitDescriptor, VotingRecord> allRecordsForBranch = votingRecordIndex.getAllRecordsForBranch(gerritBranchName);
			// Only patch sets with at least one record in the VOTED state count; those with no
			// records at all are skipped too.
			if (allRecordsForBranch.extractSecondList().stream().noneMatch(votingRecord -> votingRecord.getState() == VotingRecord.EVotingState.VOTED)) {
				// none voted -> not relevant
				continue;
			}

			if (analysisStateIndex.getAnalysisState(gerritBranchName).getState() == EAnalysisState.LIVE_ANALYSIS) {
				// We found the patch set that has been superseded by the current patch set.
				return openIndexInProject(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(gerritBranchName));
			}
		}

		// Also reached when the change has only the current patch set, since the loop then runs
		// zero times.
		return null;
	}

	@Override
	protected void persistVotingInput(Pair<GerritAnalysisResultUploader, GerritVotingInput> input) throws StorageException {
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.persistVotingInput(input.getSecond());
	}

	@Override
	protected void performVoting(SchedulingParameters schedulingParams, Pair<GerritAnalysisResultUploader, GerritVotingInput> input) throws VotingException, StorageException {
		GerritVotingInput votingInput = input.getSecond();
		// The comments limit is written onto the input here, in the voting step, rather than in
		// calculateVotingInput.
		votingInput.commentsLimit = CommitVotingTriggerBase.getDetailedLineCommentsLimit(schedulingParams.connector);

		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.uploadVotingInput(votingInput);
	}

	/** Creates the Gerrit index parameters from the project and global storage systems. */
	private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams) throws StorageException {
		// Both storage systems are opened per call, and the history access option from the
		// scheduling parameters decides which state the indexes read.
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		return new GerritIndexParameters(projectStorageSystem, globalStorageSystem, schedulingParams.getHistoryAccessOption());
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		String branchName = commit.getBranchName();
		if (!GerritUtils.isGerritBranch(branchName)) {
			return false;
		}

		RepositoryLogEntry entry = repositoryLogIndex.getEntry(commit);
		// Commits whose log entry comes from finding blacklist uploads are never voted on; a
		// commit without a log entry is not excluded by this check.
		if (entry != null && StringUtils.startsWith(entry.getRepositoryIdentifier(), "Finding blacklist uploads")) {
			return false;
		}
		GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(branchName);
		String changeBranchNamePrefix = patchSet.getChangeBranchNamePrefix();

		// The commit tree comes from the Gerrit connector found through the meta index, not from
		// the scheduling commit.
		CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));

		List<String> gerritPatchSetBranches = CollectionUtils.filter(commitTree.getAllKnownBranchNames(),
				knownBranchName -> knownBranchName.startsWith(changeBranchNamePrefix));

		// For example, if the change has patch sets 1 and 2 and the commit lies on patch set 1,
		// the latest is 2 and the commit is not relevant; an empty result is never relevant.
		Optional<GerritPatchSetInfo> latestPatchSet = GerritUtils.determineLatestPatchSet(gerritPatchSetBranches);
		return latestPatchSet.isPresent() && latestPatchSet.get().equals(patchSet);
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A log entry matters only when a voting connector can be resolved for it.
		return getVotingConnector(repositoryLogEntry).isPresent();
	}

	/** Returns the Gerrit account credentials specified in the given {@link ConnectorConfiguration}. */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration gerritConnector, IndexLayer indexLayer) throws StorageException {
		// The "Account" option names the credentials entry; a null lookup result becomes an empty
		// Optional.
		String accountId = gerritConnector.getOptionValue("Account");
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/** The {@link ERestClientAuthenticationMode} used by the Gerrit repository connector */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		// The authentication mode is taken from the "Authentication Mode" option's id.
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	/** The label string used for the review score. */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		// Falls back to "Code-Review" only when the option is null; an empty string is returned
		// unchanged.
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

}
