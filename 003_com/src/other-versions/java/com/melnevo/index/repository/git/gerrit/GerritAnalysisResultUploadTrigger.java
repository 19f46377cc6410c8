/*
 * Builds and sends Gerrit votes and review comments for analyzed commits. calculateVotingInput
 * reads the connector's options and credentials, builds a review comment engine and a
 * GerritAnalysisResultUploader, and returns that uploader paired with the voting input it
 * computed. persistVotingInput and performVoting then take the uploader from the pair's first
 * element and pass it the second, so one uploader instance serves the whole run. isRelevantCommit
 * and isRelevantLogEntry limit which commits and log entries reach these steps. The public static
 * helpers read individual Gerrit connector options by name.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Trigger that uploads analysis results to Gerrit. */
public class GerritAnalysisResultUploadTrigger
		extends CommitVotingTriggerBase<Pair<GerritAnalysisResultUploader, GerritVotingInput>> {

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GERRIT;
	}

	@Override
	protected Pair<GerritAnalysisResultUploader, GerritVotingInput> calculateVotingInput(
			SchedulingParameters schedulingParams) throws StorageException, VotingException {
		GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);

		ConnectorConfiguration connector = schedulingParams.connector;

		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector, indexLayer);
		// Missing credentials stop the calculation with a VotingException.Error before any engine
		// or uploader is created.
		if (accountCredentialsOptional.isEmpty()) {
			throw new VotingException.Error("Gerrit account credentials not found");
		}

		ExternalCredentials externalCredentials = accountCredentialsOptional.get();

		// The four connector flags are passed positionally: yellow-for-votes, yellow-for-comments,
		// detailed line comments, then voting; swapping arguments would silently swap behaviours.
		GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(isIgnoreYellowFindingsForVotesEnabled(connector),
				isIgnoreYellowFindingsForCommentsEnabled(connector), isDetailedLineCommentsEnabled(connector),
				isVotingEnabled(connector));
		ReviewCommentTriggerParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(schedulingParams.schedulingCommit);
		// The clustering strategy depends on whether voting is enabled, so the same findings can
		// be grouped differently for voting and comment-only connectors.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(isVotingEnabled(connector),
				reviewCommentTriggerParameters);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView, schedulingParams.schedulingCommit,
				schedulingParams.linkProvider);

		// The uploader receives the tracked findings index from the same trigger parameters that
		// feed the comment engine, so both work on one set of findings.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingParams.schedulingCommit, jobDescriptor.getParameter(),
				getReviewLabel(connector),
				getRestClientAuthenticationMode(connector),
				indexes,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex,
				gerritConfigurationParameters, schedulingParams.linkProvider,
				externalCredentials, getVoteIncludeExcludePatterns(connector),
				connector.getIdentifier(), reviewCommentEngine);
		// Returning the uploader together with its input lets the later persist and vote steps
		// reuse its indexes, credentials and engine instead of rebuilding them.
		return Pair.createPair(gerritAnalysisResultUploader, gerritAnalysisResultUploader.calculateVotingInput());
	}

	@Override
	protected void persistVotingInput(SchedulingParameters schedulingParams,
									  Pair<GerritAnalysisResultUploader, GerritVotingInput> input) throws StorageException {
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.persistVotingInput(input.getSecond());
	}

	@Override
	protected void performVoting(SchedulingParameters schedulingParams,
								 Pair<GerritAnalysisResultUploader, GerritVotingInput> input) throws VotingException, StorageException {
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.getFirst();
		gerritAnalysisResultUploader.uploadVotingInput(input.getSecond());
	}

	/** Creates an instance of {@link GerritIndexParameters}. */
	private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams)
			throws StorageException {
		// Storage is opened by the job's project name, not by anything on the connector.
		SchemaAwareStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		return new GerritIndexParameters(projectStorageSystem, schedulingParams.getHistoryAccessOption());
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// Both conditions must hold: the branch must be a Gerrit branch, and the log entry's
		// repository identifier must not start with "Finding blacklist uploads"; startsWith
		// returns false for a null identifier, so such entries still count as relevant.
		return GerritUtils.isGerritBranch(commit.getBranchName()) && !StringUtils
				.startsWith(repositoryLogIndex.getEntry(commit).getRepositoryIdentifier(), "Finding blacklist uploads");
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// A log entry is relevant exactly when a voting connector can be resolved for it.
		return getVotingConnector(repositoryLogEntry).isPresent();
	}

	/** Returns the Gerrit account credentials for the Gerrit service user. */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration gerritConnector,
																			IndexLayer indexLayer)
			throws StorageException {
		// The "Account" option holds the key into the global credentials index; an absent entry
		// yields an empty Optional instead of null.
		String accountId = gerritConnector.getOptionValue("Account");
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/** Get REST client authentication mode from Gerrit connector. */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	/** Get the label to use for Gerrit reviews from the connector options. */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// Only a null option falls back to "Code-Review"; an empty string set on the connector is
		// passed on unchanged.
		return Optional.ofNullable(reviewLabel)
				.orElse("Code-Review");
	}

	/** Builds the include/exclude patterns for voting from the connector options. */
	private static IncludeExcludeAntPatternSupport getVoteIncludeExcludePatterns(ConnectorConfiguration gerritConnector) {
		String includeListString = gerritConnector.getOptionValue("Vote Include Patterns");
		String excludeListString = gerritConnector.getOptionValue("Vote Exclude Patterns");
		IncludeExcludeAntPatternSupport includeExcludePatterns = new IncludeExcludeAntPatternSupport();

		// isEmpty is true for both null and "", so an unset option adds no patterns; with neither
		// option set the returned support holds no patterns at all.
		if (!StringUtils.isEmpty(includeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
					.forEach(includeExcludePatterns::addIncludePattern);
		}
		if (!StringUtils.isEmpty(excludeListString)) {
			CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeListString)
					.forEach(includeExcludePatterns::addExcludePattern);
		}
		return includeExcludePatterns;
	}

	/** Returns the Gerrit connectors for the given project. */
	public static List<ConnectorConfiguration> getGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		return ConnectorUtils.getRepositoryConnectors(projectMetaIndex, ERepositoryConnector.GERRIT);
	}

}
