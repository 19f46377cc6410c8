/*
 * Posts Melnevo analysis results to an Azure DevOps Git pull request: a status whose state depends
 * on whether new findings exist, badges written between marker lines in the description, and
 * inline comment threads grouped by file and start line. createMergeRequestProvider builds the
 * REST client and stores it in the client field, which the other overrides that talk to the server
 * then use, so it must run before them. Before new threads are posted, earlier Melnevo comments
 * without replies are deleted. Inline comments are posted only for files that the pull request
 * contains.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.IPullRequestRestClient.PullRequest;
import com.melnevo.core.tfs.IPullRequestRestClient.PullRequestStatus;
import com.melnevo.core.tfs.IPullRequestRestClient.StatusContext;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.voting.VotingRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Updates merge request with inline comments in Azure DevOps Git implementation */
public class AzureDevOpsGitMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<IPullRequestRestClient.PullRequest> {

	/**
	 * Null until createMergeRequestProvider runs; every method below that calls the server reads
	 * it.
	 */
	private AzureDevOpsGitClient client;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {

		// Credentials are taken from the connector configuration, looked up through the global
		// storage system.
		ExternalCredentials extractedCredentials = extractCredentials(schedulingParameters.connector,
				indexLayer.openGlobalStorageSystem());

		String repositoryName = getRepositoryName(schedulingParameters.connector);
		// Uses the default timeout retry policy; the constructor reference makes client failures
		// surface as StorageException.
		AzureDevOpsGitClient azureDevOpsGitClient =
				new AzureDevOpsGitClient(extractedCredentials, repositoryName,
						TimeoutRetryPolicy.SYSTEM_DEFAULT, StorageException::new);
		// The same instance is handed to the provider below, so the provider and this trigger
		// share one client.
		client = azureDevOpsGitClient;

		return new AzureDevOpsGitMergeRequestProvider(repositoryName, azureDevOpsGitClient);
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Looks the pull request up again by the merge request id and passes its id, clearing all
		// Melnevo comments that have no replies.
		deleteExistingPullRequestComments(client.getRepositoryName(), client.getPullRequest(input.mergeRequest.getId()).getId());
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String commentLimitWarningExceededMessage) throws ServiceCallException {
		// Fetched fresh so the warning is merged into the description as it currently stands on
		// the server.
		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId());
		// The two hidden markdown comment lines delimit the Melnevo section of the description;
		// the connector's top-position flag is passed through.
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage,
				pullRequest.getDescription(),
				"[//]: # (Melnevo start)",
				"[//]: # (Melnevo end)",
				isBadgeSetToTopPosition(schedulingParams.connector));
		client.updatePullRequestDescription(
				client.getRepositoryName(),
				pullRequest.getId(),
				new IPullRequestRestClient.PullRequestDescription(newDescription));
	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Repository name comes from the connector here, while the other methods take it from the
		// client.
		String repositoryName = getRepositoryName(schedulingParams.connector);
		String currentDescription = client.getPullRequest(input.mergeRequest.getId()).getDescription();

		// Only acts when both markers are present; a description missing either one is left as it
		// is.
		if (currentDescription.contains("[//]: # (Melnevo start)") && currentDescription
				.contains("[//]: # (Melnevo end)")) {
			// The callback looks the pull request up again for its id and writes back the
			// description f with the Melnevo section cut out.
			MergeRequestAnnotationUtils.cutMelnevoMarkersFromDescription(
					currentDescription,
					"[//]: # (Melnevo start)",
					"[//]: # (Melnevo end)",
					f -> client.updatePullRequestDescription(
							repositoryName,
							client.getPullRequest(input.mergeRequest.getId()).getId(),
							new IPullRequestRestClient.PullRequestDescription(f)));
		}
	}

	@Override
	protected void addBadgesToMergeRequest(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String badgeAsMarkdown)
			throws ServiceCallException {

		PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId());

		// updateDescription gets the current description and the badge markdown, and the callback
		// writes the result back to the same pull request.
		MergeRequestAnnotationUtils.updateDescription(
				pullRequest.getDescription(),
				badgeAsMarkdown,
				"[//]: # (Melnevo start)",
				"[//]: # (Melnevo end)",
				isBadgeSetToTopPosition(schedulingParams.connector),
				f -> client.updatePullRequestDescription(
						client.getRepositoryName(),
						pullRequest.getId(),
						new IPullRequestRestClient.PullRequestDescription(f)));
	}

	@Override
	protected VotingRecord.EVotingState createCommitStatus(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		return postBuildStatus(input, schedulingParams.linkProvider);
	}

	private VotingRecord.EVotingState postBuildStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {
		PullRequestStatus pullRequestStatus = createPullRequestStatus(input, linkProvider);

		// The merge request id, cast to int, is used as the pull request id for the status.
		client.createPullRequestStatus(client.getRepositoryName(), (int) input.mergeRequest.getId(),
				pullRequestStatus);

		// Only "succeeded" maps to a positive vote, and createPullRequestStatus sets it only when
		// no findings were added; any added finding gives VOTED_NEGATIVE.
		if (pullRequestStatus.getState().equals("succeeded")) {
			return VotingRecord.EVotingState.VOTED_POSITIVE;
		}

		return VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	private static PullRequestStatus createPullRequestStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) {
		// The status links to the merge request details page built by the link provider.
		String targetUrl = input.createMergeRequestDetailsLink(linkProvider);

		String state = "succeeded";
		String description = "No new Melnevo findings";

		// Only the number of added findings counted for voting decides the state; zero keeps
		// "succeeded".
		int addedFindingsForVoting = input.getAddedFindingsForVoting().size();

		if (addedFindingsForVoting > 0) {
			state = "failed";
			// Example: 3 findings give "3 new Melnevo finding", which pluralize then adapts to
			// the count.
			description = addedFindingsForVoting + " new Melnevo finding";
			description = StringUtils.pluralize(description, addedFindingsForVoting);
		}

		// The fixed context name and genre mark this status as the Melnevo findings status.
		return new PullRequestStatus(state, description, new StatusContext("Melnevo", "melnevo-findings"),
				targetUrl);
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) throws ServiceCallException {
		String repositoryName = client.getRepositoryName();
		int pullRequestId = (int) input.mergeRequest.getId();

		// Removing old comments first means each run leaves only the replied-to earlier comments
		// plus the new threads.
		deleteExistingPullRequestComments(repositoryName, pullRequestId);
		createAndPostPullRequestComments(reviewComments, repositoryName, pullRequestId);
	}

	private void deleteExistingPullRequestComments(String repositoryName, int pullRequestId)
			throws ServiceCallException {
		// Maps each thread id to all comments in that thread; other users' replies can be among
		// them, which is why content is checked below.
		ListMap<Integer, IPullRequestRestClient.ThreadComment> threadToCommentsMap =
				client.getMelnevoThreadToCommentsMap(repositoryName, pullRequestId);

		// Each thread is handled on its own; a Melnevo comment that someone replied to is kept,
		// together with its replies.
		for (int threadId : threadToCommentsMap.getKeys()) {
			List<IPullRequestRestClient.ThreadComment> melnevoComments =
					CollectionUtils.filter(threadToCommentsMap.getCollection(threadId),
							comment -> isMelnevoFindingsComment(comment.getContent()));

			for (IPullRequestRestClient.ThreadComment melnevoComment : melnevoComments) {
				// hasReplies checks the whole thread, not just the Melnevo comments, so any
				// reply keeps the comment.
				if (!hasReplies(melnevoComment.getId(), (List<IPullRequestRestClient.ThreadComment>) threadToCommentsMap.getCollection(threadId))) {
					deleteComment(melnevoComment, repositoryName, pullRequestId, threadId, threadToCommentsMap.getCollection(threadId));
				}
			}
		}
	}

	/**
	 * Deletes, recursively, every comment in the thread whose parent is this comment, and then the
	 * comment itself.
	 */
	private void deleteComment(IPullRequestRestClient.ThreadComment comment, String repositoryName, int pullRequestId,
			int threadId, List<IPullRequestRestClient.ThreadComment> threadComments) throws ServiceCallException {

		List<IPullRequestRestClient.ThreadComment> replies = threadComments.stream()
				.filter(threadComment -> threadComment.getParentCommentId() == comment.getId())
				.toList();

		for (IPullRequestRestClient.ThreadComment reply : replies) {
			deleteComment(reply, repositoryName, pullRequestId, threadId, threadComments);
		}

		client.deletePullRequestComment(repositoryName, pullRequestId, threadId, comment.getId());
	}

	/**
	 * True when any comment in the list names id as its parent; callers pass the whole thread, not
	 * only Melnevo comments.
	 */
	private static boolean hasReplies(int id, List<IPullRequestRestClient.ThreadComment> melnevoComments) {
		return melnevoComments.stream()
				.anyMatch(comment -> comment.getParentCommentId() == id);
	}

	private void createAndPostPullRequestComments(List<IReviewComment> reviewComments, String repositoryName,
			int pullRequestId) throws ServiceCallException {

		List<IPullRequestRestClient.PullRequestThread> threadsToBeAdded = new ArrayList<>();
		// A set gives fast membership checks against each finding's uniform path.
		Set<String> pullRequestFiles = new HashSet<>(client.getPullRequestFiles(repositoryName, pullRequestId));

		// Filter findings by files which are actually used in the merge request. Files, which are not involved in
		// the merge request, will not get inline comments.
		Map<String, List<IReviewComment>> pathToFindings =
				reviewComments.stream().filter(comment -> pullRequestFiles.contains(comment.getLocation().getUniformPath()))
						.collect(Collectors
								.groupingBy(commentProvider -> commentProvider.getLocation().getUniformPath()));

		// Threads for all files are collected first and posted afterwards.
		pathToFindings.forEach(
				(path, reviewCommentsForPath) -> threadsToBeAdded.addAll(
						getInlineCommentsForPath(path, reviewCommentsForPath)));

		// Threads are posted one at a time; a failing call throws and stops the loop, so threads
		// posted before it remain.
		for (IPullRequestRestClient.PullRequestThread thread : threadsToBeAdded) {
			client.createPullRequestThread(repositoryName, pullRequestId, thread);
		}
	}

	private static List<IPullRequestRestClient.PullRequestThread> getInlineCommentsForPath(String path,
			List<IReviewComment> reviewComments) {

		List<IPullRequestRestClient.PullRequestThread> fileComments = new ArrayList<>();
		Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments.stream()
				.collect(Collectors.groupingBy(IReviewComment::getStartLine));

		lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
			String text = AzureDevOpsGitMergeRequestAnnotationTrigger.createInlineCommentMarkdownContent(reviewCommentsForLine);
			fileComments.add(new IPullRequestRestClient.PullRequestThread(path, (text), line));
		});

		return fileComments;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT;
	}
}
