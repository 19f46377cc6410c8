package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The SCM-Manager specific implementation of the {@link
 * MergeRequestAnnotationTriggerBase}.
 */
public class ScmManagerMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<ScmManagerPullRequests.PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The SCM-Manager client */
	private ScmManagerClient client;

	/** The credentials for SCM-Manager */
	private ExternalCredentials credentials;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.SCM_MANAGER;
	}

	@Override
	protected MergeRequestProvider<ScmManagerPullRequests.PullRequest> createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials and client are stored in fields because the annotation methods below reuse
		// them, so this must run before any of them.
		credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector,
				indexLayer.openGlobalStorageSystem());
		client = new ScmManagerClient(credentials);
		return new ScmManagerMergeRequestProvider(
				getRepositoryName(schedulingParameters.connector),
				client
		);
	}

	/**
	 * Adds a CI status and a findings badge to the pull request
	 */
	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		String repositoryName = getRepositoryName(schedulingParams.connector);
		putCiStatus(repositoryName, input, schedulingParams.linkProvider);
		addFindingsBadge(repositoryName, input, schedulingParams.linkProvider);
	}

	/**
	 * Posts a CI status (marker represented as overall rating + link to the
	 * analysis report) to the pull request
	 */
	private void putCiStatus(String repositoryName, MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {
		ScmManagerCiStatus.CiStatus status = ScmManagerUtils.buildCiStatus(
				input,
				linkProvider
		);
		client.putCiStatus(status, repositoryName, input.mergeRequest.getId());
	}

	/**
	 * Adds a badge (marker represented as counts of relevant metrics + link to the
	 * analysis report) to the pull request description
	 */
	private void addFindingsBadge(String repositoryName, MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider)
			throws ServiceCallException {
		// The badge markdown replaces what was there before rather than adding to it.
		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, linkProvider, LOGGER);
		client.updateFindingsBadge(
				input.mergeRequest.getId(),
				repositoryName,
				badgeAsMarkdown
		);
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
									 List<IReviewComment> reviewComments)
			throws ServiceCallException, StorageException {
		String repositoryName = getRepositoryName(schedulingParams.connector);
		// Old comments are removed before posting so repeated runs do not pile up duplicate
		// Melnevo comments.
		deleteExistingMelnevoComments(repositoryName, input);
		postNewMelnevoComments(repositoryName, input, reviewComments);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
														   MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) throws ServiceCallException {
		String repositoryName = getRepositoryName(schedulingParams.connector);
		// The current badge is read back and the warning appended on a new line, so this must run
		// after the badge has been written.
		String badgeAsMarkdown = client.getFindingsBadeAsMarkdown(input.mergeRequest.getId(),
				input.mergeRequest.getRepositoryName());
		badgeAsMarkdown += "\n" + commentLimitWarningExceededMessage;
		client.updateFindingsBadge(input.mergeRequest.getId(), repositoryName, badgeAsMarkdown);
	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
																 MergeRequestAnnotationInput input) throws ServiceCallException {
		String repositoryName = getRepositoryName(schedulingParams.connector);
		// An empty string clears the findings badge from the description.
		client.updateFindingsBadge(input.mergeRequest.getId(), repositoryName, "");
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
																 MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteExistingMelnevoComments(getRepositoryName(schedulingParams.connector), input);
	}

	/**
	 * Deletes all comments that were made by Melnevo on the SCM-Manager pull request.
	 * If a Melnevo comment has a thread response, the whole thread is not
	 * deleted to avoid data loss.
	 */
	private void deleteExistingMelnevoComments(String repositoryName, MergeRequestAnnotationInput input) throws ServiceCallException {
		List<ScmManagerPullRequestComments.PullRequestComment> existingComments = client.getPullRequestComments(
				repositoryName,
				input.mergeRequest.getId()
		);

		// Melnevo comments are recognised only by the author id matching the configured
		// username, so changing the account leaves earlier comments in place.
		List<ScmManagerPullRequestComments.PullRequestComment> melnevoComments = CollectionUtils.filter(existingComments,
				comment -> comment.getAuthor().getId().equals(credentials.username));
		for (ScmManagerPullRequestComments.PullRequestComment comment : melnevoComments) {
			List<ScmManagerPullRequestComments.PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
			// A Melnevo comment that has any reply is kept with its whole thread; a null or
			// empty reply list means it can be deleted.
			if (replies != null && !replies.isEmpty()) {
				continue;
			}
			deleteComment(repositoryName, input.mergeRequest.getId(), comment);
		}
	}

	/** Deletes the given comment after recursively deleting its replies. */
	private void deleteComment(String repositoryName, long mergeRequestId, ScmManagerPullRequestComments.PullRequestComment comment)
			throws ServiceCallException {
		// Replies are deleted before their parent, depth first. A null reply list only deletes the
		// comment itself.
		List<ScmManagerPullRequestComments.PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
		if (replies != null) {
			for (ScmManagerPullRequestComments.PullRequestComment reply : replies) {
				deleteComment(repositoryName, mergeRequestId, reply);
			}
		}
		client.deletePullRequestComment(repositoryName, mergeRequestId, comment.getId());
	}

	private void postNewMelnevoComments(String repositoryName, MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
			throws ServiceCallException {
		// Inline comments are placed using the diff between source and target branch, so the
		// findings are mapped against that diff.
		ScmManagerDiff.Diff diff = client.getPullRequestDiff(
				repositoryName,
				input.mergeRequest.sourceBranch,
				input.mergeRequest.targetBranch
		);

		List<ScmManagerPullRequestComments.PullRequestComment> commentsToBeAdded = ScmManagerUtils.createInlineCommentsFromFindings(
				reviewComments,
				diff
		);

		for (ScmManagerPullRequestComments.PullRequestComment comment : commentsToBeAdded) {
			// A failed post is logged and skipped so one rejected comment does not stop the
			// remaining ones from being posted.
			try {
				client.postPullRequestComment(repositoryName, input.mergeRequest.getId(), comment);
			} catch (ServiceCallException e) {
				LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

}
