/*
 * Posts the results of a merge request annotation run to an Azure DevOps pull request. It sends a
 * build status with the number of added findings, keeps a markdown badge between two marker lines
 * in the description, and creates inline comment threads grouped by file and start line.
 * createMergeRequestProvider builds the client field that the other overrides except
 * getRepositoryConnector use, so it must run first on the same instance. Before new threads are
 * posted, older Melnevo comments without replies are deleted, and each deleted comment's own
 * replies go first. Failures of the status post and of the badge description update are logged,
 * while the other calls let ServiceCallException propagate.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.IPullRequestRestClient.PullRequest;
import com.melnevo.core.tfs.IPullRequestRestClient.PullRequestDescription;
import com.melnevo.core.tfs.IPullRequestRestClient.PullRequestStatus;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Annotates {@link IPullRequestRestClient.PullRequest}s on Azure DevOps Git repositories. */
public class AzureDevOpsGitMergeRequestAnnotationTrigger extends
		MergeRequestAnnotationTriggerBase<IPullRequestRestClient.PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marker for the start of the Melnevo part of the description. */
	private static final String START_BADGE_MARKER = "[//]: # (Melnevo start)";

	/** Marker for the end of the Melnevo part of the description. */
	private static final String END_BADGE_MARKER = "[//]: # (Melnevo end)";

	/** Pull request status state if no new findings were added. */
	private static final String SUCCESSFUL = "succeeded";

	/** Pull request status state if new findings were added. */
	private static final String FAILED = "failed";

	/** Encapsulates all REST logic. */
	private AzureDevOpsGitClient client;

	/**
	 * Stores the new client in the shared field and hands the same instance to the provider, so
	 * provider requests and annotation requests go through one client object.
	 */
	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(SchedulingParameters schedulingParameters)
			throws StorageException {
		// Credentials and repository name both come from the scheduling parameters' connector, so
		// the client is bound to that connector's repository.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase
				.extractCredentials(schedulingParameters.connector, indexLayer.openGlobalStorageSystem());
		String repositoryName = getRepositoryName(schedulingParameters.connector);
		client = new AzureDevOpsGitClient(credentials, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT,
				StorageException::new);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	/**
	 * Looks the pull request up by the merge request id and passes the returned id on, then
	 * removes the Melnevo comments that have no replies.
	 */
	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteExistingPullRequestComments(
				client.getRepositoryName(),
				client.getPullRequest(input.mergeRequest.getId()).getId()
		);
	}

	/**
	 * Reads the current description from the server so the warning is merged into its latest text.
	 * The markers and the connector's badge position setting are passed to the utility, which
	 * builds the new description, and that text is written back in one update.
	 */
	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) throws ServiceCallException {
		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId());
		String newDescription = MergeRequestAnnotationUtils
				.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage,
						pullRequest.getDescription(), START_BADGE_MARKER, END_BADGE_MARKER,
						isBadgeSetToTopPosition(schedulingParams.connector));
		client.updatePullRequestDescription(
				client.getRepositoryName(),
				pullRequest.getId(),
				new PullRequestDescription(newDescription)
		);
	}

	/**
	 * Cuts only when both markers are present. A description with just one marker, or none, is
	 * left unchanged and no update is sent.
	 */
	@Override
	protected void removeExistingMelnevoMarkersFromDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		String repositoryName = getRepositoryName(schedulingParams.connector);
		String currentDescription = client.getPullRequest(input.mergeRequest.getId()).getDescription();
		if (currentDescription.contains(START_BADGE_MARKER) && currentDescription.contains(END_BADGE_MARKER)) {
			// The callback fetches the pull request again to get the id it writes to. The
			// repository name here comes from the connector rather than from the client.
			MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(currentDescription, START_BADGE_MARKER,
					END_BADGE_MARKER,
					(newDescription) -> client.updatePullRequestDescription(repositoryName,
							client.getPullRequest(input.mergeRequest.getId()).getId(),
							new PullRequestDescription(newDescription)
					)
			);
		}
	}

	/**
	 * The status is posted before the badge. A status failure is only logged, so the badge is
	 * still attempted.
	 */
	@Override
	protected void createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		postBuildStatus(input, schedulingParams.linkProvider);
		addFindingsBadge(schedulingParams, input);
	}

	/**
	 * Sends a build status update to the server containing the number of findings
	 * that were introduced in this merge-request.
	 */
	private void postBuildStatus(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		IPullRequestRestClient.PullRequestStatus pullRequestStatus = createPullRequestStatus(input, linkProvider);

		try {
			// The REST call takes the pull request id as an int, so the long merge request id is
			// cast.
			client.createPullRequestStatus(client.getRepositoryName(), (int) input.mergeRequest.getId(),
					pullRequestStatus);
		} catch (ServiceCallException e) {
			LOGGER.error("Voting failed: " + e.getMessage(), e);
		}
	}

	/** Creates a pull request status and its attributes. */
	private static PullRequestStatus createPullRequestStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) {
		String targetUrl = input.createMergeRequestDetailsLink(linkProvider);
		String state = SUCCESSFUL;
		String description = "No new Melnevo findings";
		// Only findings counted for voting decide the state. For example, 0 gives "succeeded" with
		// "No new Melnevo findings", and 3 gives "failed".
		int addedFindingsForVoting = input.getAddedFindingsForVoting().size();

		if (addedFindingsForVoting > 0) {
			state = FAILED;
			// Gives "1 new Melnevo finding", and with 3 findings pluralize turns it into the
			// plural form of "finding".
			description = addedFindingsForVoting + " new Melnevo finding";
			description = StringUtils.pluralize(description, addedFindingsForVoting);
		}

		// The context values are constants, so every run reports its status under the same
		// context.
		return new PullRequestStatus(state, description,
				new IPullRequestRestClient.StatusContext("Melnevo", "melnevo-findings"), targetUrl);
	}

	/** Adds badge to the pull request description. */
	private void addFindingsBadge(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// The badge markdown comes from the base class helper, which receives this class's logger.
		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider, LOGGER);
		IPullRequestRestClient.PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId());
		// The utility receives the current description, both markers and the badge position, and
		// hands any new text to the callback. A failed update is logged inside the callback, so
		// addFindingsBadge does not throw for it.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown,
				START_BADGE_MARKER, END_BADGE_MARKER,
				isBadgeSetToTopPosition(schedulingParams.connector),
				newDescription -> {
					try {
						client.updatePullRequestDescription(
								client.getRepositoryName(),
								pullRequest.getId(),
								new PullRequestDescription(newDescription)
						);
					} catch (ServiceCallException e) {
						LOGGER.error("Updating pull request with findings badge failed: " + e.getMessage(), e);
					}
				}
		);
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments) throws ServiceCallException {
		String repositoryName = client.getRepositoryName();
		// The thread and comment calls take an int id, so the merge request id is cast once here
		// and reused.
		int pullRequestId = (int) input.mergeRequest.getId();
		// Old Melnevo comments without replies are removed first so re-annotating does not pile
		// up duplicate threads.
		deleteExistingPullRequestComments(repositoryName, pullRequestId);
		createAndPostPullRequestComments(reviewComments, repositoryName, pullRequestId);
	}

	/**
	 * Gets the Melnevo pull request threads. For each thread, gets comments made
	 * as Melnevo and deletes those without replies.
	 */
	private void deleteExistingPullRequestComments(String repositoryName,
			int pullRequestId) throws ServiceCallException {
		// Maps each thread id to all comments in that thread, replies included, which is why
		// content is checked again below.
		ListMap<Integer, IPullRequestRestClient.ThreadComment> threadToCommentsMap = client
				.getMelnevoThreadToCommentsMap(repositoryName, pullRequestId);
		// Only threads returned for Melnevo are walked; within each, comments are filtered again
		// by their content.
		for (int threadId : threadToCommentsMap.getKeys()) {
			List<IPullRequestRestClient.ThreadComment> melnevoComments = CollectionUtils.filter(
					threadToCommentsMap.getCollection(threadId),
					comment -> isMelnevoComment(comment.getContent())
			);
			for (IPullRequestRestClient.ThreadComment melnevoComment : melnevoComments) {
				// A Melnevo comment someone answered is kept along with its thread, so
				// discussions are not lost.
				if (!hasReplies(melnevoComment.getId(), (List) threadToCommentsMap.getCollection(threadId))) {
					// The whole thread's comment list is passed, not only the Melnevo ones, so
					// deleteComment can find replies by any author.
					deleteComment(melnevoComment, repositoryName, pullRequestId, threadId,
							(List) threadToCommentsMap.getCollection(threadId));
				}
			}
		}

	}

	/**
	 * Deletes comment parameter. If this comment has replies, they are deleted
	 * first.
	 */
	private void deleteComment(IPullRequestRestClient.ThreadComment comment, String repositoryName, int pullRequestId,
			int threadId, List<IPullRequestRestClient.ThreadComment> threadComments)
			throws ServiceCallException {
		// Deletes depth first, finding replies by parent id and removing each one before its
		// parent. For example, comment 1 with reply 2, which has reply 3, is deleted in the order
		// 3, 2, 1.
		List<IPullRequestRestClient.ThreadComment> replies = threadComments.stream()
				.filter(threadComment -> threadComment.getParentCommentId() == comment.getId())
				.collect(Collectors.toList());
		for (IPullRequestRestClient.ThreadComment reply : replies) {
			deleteComment(reply, repositoryName, pullRequestId, threadId, threadComments);
		}
		// The comment itself is removed only after all its replies have been deleted.
		client.deletePullRequestComment(repositoryName, pullRequestId, threadId, comment.getId());
	}

	/**
	 * Returns true if this comment has replies. False, otherwise.
	 */
	private static boolean hasReplies(int id, List<IPullRequestRestClient.ThreadComment> melnevoComments) {
		// Matches on parent id across the given list, which callers fill with the whole thread
		// rather than only Melnevo comments. An empty list gives false.
		return melnevoComments.stream().anyMatch(comment -> comment.getParentCommentId() == id);
	}

	/** Creates new pull request threads and posts them on the server. */
	private void createAndPostPullRequestComments(List<IReviewComment> reviewComments, String repositoryName,
			int pullRequestId) throws ServiceCallException {
		List<IPullRequestRestClient.PullRequestThread> threadsToBeAdded = new ArrayList<>();
		// The set holds the paths changed in the pull request. Review comments on any other path
		// are dropped before threads are built.
		Set<String> pullRequestFiles = new HashSet<>(client.getPullRequestFiles(repositoryName, pullRequestId));

		// Groups the remaining comments by uniform path, so each file is turned into threads
		// separately.
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.filter(comment -> pullRequestFiles.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(
						commentProvider -> commentProvider.getLocation().getUniformPath())
				);

		pathToFindings.forEach(
				(path, reviewCommentsForPath) -> threadsToBeAdded
						.addAll(getInlineCommentsForPath(path, reviewCommentsForPath))
		);
		// Sends one request per thread. A thrown ServiceCallException stops the loop, and the
		// remaining threads are not posted.
		for (IPullRequestRestClient.PullRequestThread thread : threadsToBeAdded) {
			client.createPullRequestThread(repositoryName, pullRequestId, thread);
		}
	}

	/** Creates pull request threads for each line that has inline comments. */
	private static List<IPullRequestRestClient.PullRequestThread> getInlineCommentsForPath(String path,
			List<IReviewComment> reviewComments) {
		List<IPullRequestRestClient.PullRequestThread> fileComments = new ArrayList<>();
		Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments.stream()
				.collect(Collectors.groupingBy(IReviewComment::getStartLine));
		lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
			String text = createInlineCommentMarkdownContent(reviewCommentsForLine);
			fileComments.add(new IPullRequestRestClient.PullRequestThread(path, text, line));
		});
		return fileComments;
	}

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        // Marks this trigger as handling Azure DevOps Git connectors.
        return ERepositoryConnector.AZURE_DEVOPS_GIT;
    }

}
