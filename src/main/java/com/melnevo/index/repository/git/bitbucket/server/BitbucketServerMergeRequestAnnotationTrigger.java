/*
 * Writes analysis results back to a Bitbucket Server pull request. It can post inline review
 * comments, set a reviewer vote, post a build status on the source commit and write a findings
 * badge into the description between two markers. createMergeRequestProvider sets the shared
 * client and credentials fields that every other method reads, so it has to run first. Each
 * description edit fetches the pull request again and sends its current version and reviewers back
 * with the new text. Failures of single comment posts, of the vote and of the build status are
 * logged and do not stop the run.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestAnnotationTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.CodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.ECodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.DiffPath;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.PullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs.PullRequestDiffs;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Job to add inline comments based on a {@link MergeRequestAnnotationInput}.
 */
public class BitbucketServerMergeRequestAnnotationTrigger extends
		MergeRequestAnnotationTriggerBase<PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These markers delimit the Melnevo section of the pull request description, so later runs
	 * can find, replace or cut exactly that section.
	 */
	public static final String MARKER_START = "[//]: # (Melnevo start)";
	public static final String MARKER_END = "[//]: # (Melnevo end)";
	/**
	 * Searched for in the body of a 409 failure, to tell an outdated pull request apart from other
	 * failures with that status.
	 */
	private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";

	/**
	 * Set in createMergeRequestProvider and null before that call; every Bitbucket request in this
	 * class goes through it.
	 */
	private BitbucketServerClient client;
	/**
	 * The username here is also the reviewer account whose vote is set in reviewPullRequest.
	 */
	private ExternalCredentials credentials;

	@Override
	protected MergeRequestProvider<PullRequest> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials for the connector are read from global storage, and the same uri, username
		// and password build the client.
		credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector,
				indexLayer.openGlobalStorageSystem());
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
		// The provider gets the rewritten name in the project/repos/repo form, lowercased, not the
		// raw connector name.
		return new BitBucketServerMergeRequestProvider(getBitbucketRepositoryName(schedulingParameters.connector),
				client);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) throws ServiceCallException {
		String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
		// Fetched right before the update, so the version and reviewers sent back come from the
		// latest state of the pull request.
		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);

		// The warning goes into the section between the markers, placed at the top or the bottom
		// according to the connector's badge position setting.
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, pullRequest.getDescription(), MARKER_START, MARKER_END,
				isBadgeSetToTopPosition(schedulingParams.connector));

		client.putPullRequestDescription(repositoryName, input.mergeRequest.getId(), pullRequest.getVersion(),
				newDescription, pullRequest.getReviewers());
	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);

		String currentDescription = pullRequest.getDescription();
		// Both markers must be present; with one or neither, the description is left as it is and
		// no update request is sent.
		if (currentDescription.contains(MARKER_START) && currentDescription.contains(MARKER_END)) {
			MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, MARKER_START,
					MARKER_END, (String newDescription) -> {
						client.putPullRequestDescription(repositoryName, input.mergeRequest.getId(),
								pullRequest.getVersion(), newDescription, pullRequest.getReviewers());
					});
		}
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
		// Only the paths listed in the changes are searched, so comments on other paths are kept.
		PullRequestChanges changes = client.getPullRequestChanges(repositoryName, input.mergeRequest.getId());

		deleteExistingPullRequestComments(changes.getValues(), repositoryName, input.mergeRequest);
	}

	@Override
	protected void createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);

		// The vote runs first, then the build status, then the badge. The first two catch and log
		// their own failures, so the badge is still written. A ServiceCallException from the badge
		// step goes to the caller.
		reviewPullRequest(schedulingParams, repositoryName, input);
		postBuildStatus(schedulingParams, input);
		addFindingsBadge(repositoryName, isBadgeSetToTopPosition(schedulingParams.connector), input,
				schedulingParams.linkProvider);
	}

	private void reviewPullRequest(SchedulingParameters schedulingParams, String repositoryName,
			MergeRequestAnnotationInput input) {
		if (!isVotingReviewEnabled(schedulingParams.connector)) {
			return;
		}
		CodeStatus codeStatus;
		// Any added finding counted for voting gives NEEDS_WORK; none gives APPROVED. For example,
		// an empty list means APPROVED, and one finding means NEEDS_WORK.
		if (input.getAddedFindingsForVoting().size() == 0) {
			codeStatus = ECodeStatus.APPROVED.getStatus();
		} else {
			codeStatus = ECodeStatus.NEEDS_WORK.getStatus();
		}

		try {
			// The vote is cast in the name of the configured account user.
			client.putPullRequestReview(repositoryName, input.mergeRequest.getId(), credentials.username, codeStatus);
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			LOGGER.error("Setting pull request review status failed: " + e.getMessage(), e);
		}
	}

	private void postBuildStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
		if (!isVoteAsBuildStatusEnabled(schedulingParams.connector)) {
			return;
		}
		// Built by the Bitbucket Cloud trigger's static helper, so both connectors build the
		// status the same way.
		CommitStatus status = BitbucketCloudMergeRequestAnnotationTrigger.createCommitStatus(input,
				schedulingParams.linkProvider);
		try {
			// Attached to the merge request's source head commit.
			client.postNewCommitStatus(status, input.mergeRequest.sourceHead);
		} catch (IOException | ServiceCallException e) {
			LOGGER.error("Voting failed: " + e.getMessage(), e);
		}
	}

	private void addFindingsBadge(String repositoryName, boolean badgeAtTopPosition, MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {
		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, linkProvider, LOGGER);

		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(), repositoryName);
		// The badge is merged into the marked section of the freshly fetched description. The
		// callback writes the result back with the fetched version and reviewers.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START,
				MARKER_END, badgeAtTopPosition, (String newDescription) -> {
					client.putPullRequestDescription(repositoryName, input.mergeRequest.getId(),
							pullRequest.getVersion(), newDescription, pullRequest.getReviewers());
				});
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments) throws ServiceCallException {
		String repositoryName = getBitbucketRepositoryName(schedulingParams.connector);
		// Fetched once and used both to find old comments to delete and to build the anchors of
		// the new ones.
		PullRequestChanges changes = client.getPullRequestChanges(repositoryName, input.mergeRequest.getId());

		// Old Melnevo comments on the changed paths are removed before new ones are posted, so
		// repeated runs do not pile up duplicates.
		deleteExistingPullRequestComments(changes.getValues(), repositoryName, input.mergeRequest);

		// The diff is passed with the changes to turn each finding into a comment anchored on a
		// diff line.
		PullRequestDiffs diffs = client.getPullRequestDiff(repositoryName, input.mergeRequest.getId());
		List<PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
				.createInlineCommentsFromFindings(changes, reviewComments, diffs);
		// Each comment is posted on its own. A failure is logged and the loop goes on, so one
		// rejected comment does not block the rest.
		for (PullRequestInlineComment comment : commentsToBeAdded) {
			try {
				client.postPullRequestComment(repositoryName, input.mergeRequest.getId(), comment);
			} catch (ServiceCallException e) {
				logServiceCallFailures(e);
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	private void logServiceCallFailures(ServiceCallException e) {
		// BitBucket server API returns 409 on outdated pull-requests if a comment was (tried to be)
		// added on an old commit that was replaced by newly pushed commits
		if (e.getStatusCode() == 409 && e.getRequestBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
			// Logged only as a warning that names the scheduling commit being skipped.
			LOGGER.warn(
					"Pull request became outdated while commenting. This can happen if new commits are pushed while voting on an older commit. Melnevo will comment on the new latest commit instead and skip commit "
							+ jobDescriptor.getSchedulingCommit(),
					e);
		} else {
			LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the pull request comments originating from Melnevo on the changed paths. Comments with replies
	 * are only deleted (together with their replies) if deletion of such comments is not disabled.
	 */
	private void deleteExistingPullRequestComments(List<DiffPath> diffChangedPaths, String repositoryName,
			MergeRequest mergeRequest) throws ServiceCallException {
		for (DiffPath diffPath : diffChangedPaths) {
			// One request per changed path lists the comments on that path.
			List<PullRequestComment> pullRequestComments = client.getPullRequestCommentsForPath(repositoryName,
					mergeRequest.getId(), diffPath.getPath());
			// only delete Melnevo comments
			pullRequestComments = CollectionUtils.filter(pullRequestComments,
					comment -> StringUtils.startsWithOneOf(comment.getText(), "&#9940; ", "&#9888; "));
			// When the disable flag is false, comments with replies are deleted as well, replies
			// included. When it is true, only comments without replies are deleted.
			boolean melnevoIsAdmin = !BitbucketServerRepositoryConnectorDescriptor.DISABLE_COMMENT_WITH_REPLY_DELETION;
			for (PullRequestComment comment : pullRequestComments) {
				if (comment.getReplies().isEmpty() || melnevoIsAdmin) {
					deleteComment(comment, repositoryName, mergeRequest);
				}
			}
		}
	}

	/** Deletes a comment and all its replies recursively */
	private void deleteComment(PullRequestComment comment, String repositoryName, MergeRequest mergeRequest)
			throws ServiceCallException {
		// Replies are deleted depth first, so every reply at any depth is removed before its
		// parent.
		if (!comment.getReplies().isEmpty()) {
			for (PullRequestComment reply : comment.getReplies()) {
				deleteComment(reply, repositoryName, mergeRequest);
			}
		}
		// Sends the version read from the comment listing along with the comment id.
		client.deletePullRequestComment(repositoryName, mergeRequest.getId(), comment.getId(), comment.getVersion());
	}

	/**
	 * Transforms repository name from <project>/<repo name> to <project>/repos/<repo name>
	 * and makes it lower case, because that's what the BitBucket server API expects
	 */
	private static String getBitbucketRepositoryName(ConnectorConfiguration connector) {
		// Only the first slash is replaced, then the whole name is lowercased. For example,
		// "MyProject/My-Repo" becomes "myproject/repos/my-repo". A name without a slash is only
		// lowercased.
		return getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}
}
