package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IFindingClusterStrategy;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.comments.ReviewCommentTriggerParameters;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Base step for triggers that communicate with Gerrit, e.g. uploading reviews. */
public abstract class GerritTriggerBase extends AnalysisStepBase {

	/** Branch run index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BranchAnalysisStateIndex branchAnalysisStateIndex;

	/** Index holding authentication data. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Whether yellow findings are ignored for voting. */
	@StepParameter("ignore-yellow-findings-for-votes")
	protected boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether yellow findings are ignored for commenting. */
	@StepParameter("ignore-yellow-findings-for-comments")
	protected boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Whether voting is enabled. */
	@StepParameter("enable-voting")
	protected boolean isVotingEnabled;

	/** Whether detailed line comments are enabled. */
	@StepParameter("detailed-line-comments")
	protected boolean isDetailedLineCommentsEnabled;

	/** Whether comment aggregation is enabled. */
	@StepParameter("comment-aggregation")
	private boolean isCommentAggregationEnabled;

	/** The name of the review label. */
	@StepParameter("review")
	protected String reviewLabel;

	/** The name of the authentication mode for the REST client. */
	@StepParameter(value = "authentication-mode", optional = true)
	protected String restClientAuthenticationModeName;

	/** The name of account region for authentication data. */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Index that stores for each uploaded (normalized) path, the original path
	 * as is was uploaded previously.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected RepositoryOriginalPathIndex originalPathIndex;

	/** Index of the voting records. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected VotingRecordIndex votingRecordIndex;

	/** The indexes of this repository. */
	@StepParameterObject
	protected GerritIndexParameters indexes = new GerritIndexParameters();

	/** Parameters for review comment triggers */
	@StepParameterObject
	protected ReviewCommentTriggerParameters reviewCommentTriggerParameters = new ReviewCommentTriggerParameters();

	/** A filter which can be used to filter files that can be voted on. */
	private IncludeExcludeAntPatternSupport voteIncludeSupport;

	/**
	 * File masks to match files that are considered to be valid vote targets.
	 */
	@StepParameter(value = "vote-includes", optional = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/**
	 * File masks to match files that are considered invalid vote targets.
	 */
	@StepParameter(value = "vote-excludes", optional = true)
	private final List<String> voteExcludePatterns = new ArrayList<>();

	/** A filter which can be used to filter files that can be voted on. */
	protected IncludeExcludeAntPatternSupport getVoteIncludeSupport() {
		// The filter is built once on first use, so changes to the include or exclude lists after
		// that call are not picked up. Empty lists are passed through as they are.
		if (voteIncludeSupport == null) {
			voteIncludeSupport = new IncludeExcludeAntPatternSupport(false, voteIncludePatterns, voteExcludePatterns);
		}
		return voteIncludeSupport;
	}

	/** Returns the {@link ExternalCredentials} to use for this invocation. */
	protected ExternalCredentials getAccountCredentials() throws StorageException {
		// A missing account is reported as a StorageException naming the identifier, so callers
		// cannot go on without credentials.
		return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}

	/**
	 * Create a new {@link ReviewCommentEngine} with the given parameters
	 */
	protected ReviewCommentEngine createReviewCommentEngine(CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		// The clustering strategy depends on the comment-aggregation flag, and the same trigger
		// parameters are passed to both it and the engine.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(isCommentAggregationEnabled,
				reviewCommentTriggerParameters);
		// The original-path view is scoped by the account identifier, so paths are resolved
		// against what was uploaded for this account.
		return ReviewCommentEngine.create(reviewCommentTriggerParameters, findingClusterStrategy,
				originalPathIndex.createView(accountIdentifier), commentedCommit, linkProvider
		);
	}

	/**
	 * Returns whether voting or detailed line commenting is enabled.
	 */
	protected boolean isVotingOrCommentingEnabled() {
		// True if either feature is on; steps can use this to skip work when neither voting nor
		// line comments are wanted.
		return isVotingEnabled || isDetailedLineCommentsEnabled;
	}
}
