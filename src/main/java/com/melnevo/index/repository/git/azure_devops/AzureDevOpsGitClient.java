package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for accessing the Azure DevOps Server REST API for Git interactions.
 */
public class AzureDevOpsGitClient {

	/**
	 * Supports REST endpoints that have project names in their URLs.
	 */
	private final TfsHttpConnection clientWithProjectInUrl;

	/**
	 * Supports REST endpoints that do not have project names in their URLs.
	 */
	private final TfsHttpConnection clientWithoutProjectInUrl;

	/**
	 * Project name of the repository. This is inferred from the user-provided repository name, assuming its a
	 * combination of the TFS project and the repository, separated by a slash.
	 */
	private final String projectName;

	/**
	 * Name of the repository. This is inferred from the user-provided repository name, assuming its a
	 * combination of the TFS project and the repository, separated by a slash.
	 */
	private final String repositoryName;

	/** Constructor. */
	public <T extends Exception> AzureDevOpsGitClient(
			String url, String username, String password, String repositoryName, TimeoutRetryPolicy retryPolicy,
			Function<String, T> exceptionFactory) throws T {
		// The split goes through exceptionFactory, so a name that cannot be divided into project
		// and repository throws the caller's exception type T.
		Pair<String, String> projectAndRepo = GitHubClientHelper.splitRepositoryName(repositoryName, exceptionFactory);
		this.projectName = projectAndRepo.getFirst();
		this.repositoryName = projectAndRepo.getSecond();
		clientWithProjectInUrl = new TfsHttpConnection(StringUtils.ensureEndsWith(url, "/") + projectName,
				username, password, retryPolicy);
		// The plain URL is used for endpoints that take no project segment, such as subscriptions.
		clientWithoutProjectInUrl = new TfsHttpConnection(url, username, password, retryPolicy);
	}

	/** Constructor. */
	public <T extends Exception> AzureDevOpsGitClient(
			ExternalCredentials credentials, String repositoryName, TimeoutRetryPolicy retryPolicy,
			Function<String, T> exceptionFactory) throws T {
		this(credentials.uri, credentials.username, credentials.password, repositoryName, retryPolicy, exceptionFactory);
	}

	/**
	 * @return Project name of the repository.
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @return Name of the repository.
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Get the repository with the given name.
	 */
	public IRepositoryRestClient.Repository getRepository(String repositoryName) throws ServiceCallException {
		// The name argument is used instead of the repositoryName field.
		return RestClientUtils.execute(clientWithProjectInUrl.createRepositoryRestClient().getRepository(repositoryName));
	}

	/**
	 * Get the webhook subscriptions.
	 */
	public List<ISubscriptionRestClient.Subscription> getHookSubscriptions() throws ServiceCallException {
		// Only the list inside the response is returned.
		return RestClientUtils.execute(clientWithoutProjectInUrl.createSubscriptionRestClient().getSubscriptions())
				.getValues();
	}

	/**
	 * Create the given webhook events for the specified repository in the given project.
	 */
	public void createRepositoryWebHooks(
			String repositoryId, String projectId, String url, Set<String> events) throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
		// One subscription is created per event, each in its own logged call; a failure on one
		// event stops the loop and leaves the earlier subscriptions in place.
		for (String event : events) {
			ISubscriptionRestClient.Subscription subscription = createWebHookSubscription(repositoryId, projectId, url, event);
			MergeRequestUtils
					.performServiceCallWithLogging("create webhook", clientWithoutProjectInUrl.getServerAddress(),
							projectId, () -> RestClientUtils.execute(subscriptionRestClient.createSubscription(subscription)));
		}
	}

	/**
	 * Replace the webhook with the given subscriptionId.
	 */
	public void replaceRepositoryWebHook(
			String subscriptionId, String repositoryId, String projectId, String url,
			String event) throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
		ISubscriptionRestClient.Subscription subscription = createWebHookSubscription(repositoryId, projectId, url, event);
		// Replacement keeps the subscription id and sends a fully rebuilt subscription, so fields
		// not set by createWebHookSubscription are not carried over.
		MergeRequestUtils.performServiceCallWithLogging("replace webhook", clientWithoutProjectInUrl.getServerAddress(),
				subscriptionId, () -> RestClientUtils.execute(subscriptionRestClient.replaceSubscription(subscriptionId, subscription)));
	}

	private static ISubscriptionRestClient.Subscription createWebHookSubscription(
			String repositoryId, String projectId, String url, String event) {
		// Every hook is created enabled, published by "tfs", consumed by "webHooks" through
		// "httpRequest", and scoped to one repository and project.
		return new ISubscriptionRestClient.Subscription("enabled", "tfs", event, "1.0-preview.1", "webHooks", "httpRequest",
				new ISubscriptionRestClient.PublisherInputs(repositoryId, projectId),
				new ISubscriptionRestClient.ConsumerInputs(url));
	}

	/**
	 * Get active pull requests.
	 */
	public List<IPullRequestRestClient.PullRequest> getActivePullRequests() throws ServiceCallException {
		// Uses the repository name parsed in the constructor, not a caller-supplied one.
		return RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient().getPullRequests(getRepositoryName())).getValues();
	}

	/**
	 * Get the pull request with the given ID.
	 */
	public IPullRequestRestClient.PullRequest getPullRequest(long pullRequestId) throws ServiceCallException {
		return RestClientUtils
				.execute(clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(pullRequestId));
	}

	/**
	 * Get all files from a pull requests.
	 */
	public List<String> getPullRequestFiles(String repositoryName, long pullRequestId) throws ServiceCallException {
		// The iteration count is used as the number of the latest iteration, so the change list
		// reflects the pull request's current state.
		int pullRequestIterationsCount =
				RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient()
						.getPullRequestIterations(repositoryName, pullRequestId)).getCount();
		List<IPullRequestRestClient.ChangeEntry> changeEntries = RestClientUtils
				.execute(clientWithProjectInUrl.createPullRequestRestClient().getPullRequestIterationChanges(
						repositoryName, pullRequestId, pullRequestIterationsCount))
				.getChangeEntries();
		// Deleted files are skipped because they no longer exist at the pull request head.
		return CollectionUtils.filterAndMap(changeEntries, changeEntry -> !"delete".equals(changeEntry.getChangeType()),
				changeEntry -> changeEntry.getChangeItem().getPath());
	}

	/**
	 * Creates a pull request status.
	 */
	public void createPullRequestStatus(String repositoryName, int pullRequestId,
			IPullRequestRestClient.PullRequestStatus pullRequestStatus) throws ServiceCallException {
		RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient().createPullRequestStatus(repositoryName, pullRequestId, pullRequestStatus));
	}

	/**
	 * Updates the pull request description.
	 */
	public void updatePullRequestDescription(
			String repositoryName, int pullRequestId,
			IPullRequestRestClient.PullRequestDescription pullRequestDescription) throws ServiceCallException {
		MergeRequestUtils.performServiceCallWithLogging(
				"update pull request description: " + pullRequestDescription.description,
				clientWithProjectInUrl.getServerAddress(), pullRequestId,
				() -> RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient().updatePullRequest(
						repositoryName, pullRequestId, pullRequestDescription)));
	}

	/**
	 * Returns a map from TFS-thread IDs to Melnevo comments from within that thread.
	 */
	public ListMap<Integer, IPullRequestRestClient.ThreadComment> getMelnevoThreadToCommentsMap(String repositoryName,
			int pullRequestId) throws ServiceCallException {
		List<IPullRequestRestClient.PullRequestThread> threads =
				RestClientUtils.execute(clientWithProjectInUrl.createPullRequestRestClient()
						.getPullRequestThreads(repositoryName, pullRequestId)).getValues();
		// Only threads that are not deleted, that have a thread context, and that hold at least
		// one Melnevo comment are kept.
		threads = CollectionUtils.filter(threads, thread -> !thread.isDeleted() &&
				thread.getThreadContext() != null && containsMelnevoComment(thread.getComments()));
		ListMap<Integer, IPullRequestRestClient.ThreadComment> threadCommentsMap = new ListMap<>();
		// The map call is used only for its side effect of filling threadCommentsMap; its result
		// is discarded. All comments of a kept thread are added, including those not written by
		// Melnevo.
		CollectionUtils.map(threads, thread -> threadCommentsMap.addAll(thread.getId(), thread.getComments()));
		return threadCommentsMap;
	}

	/**
	 * An empty comment list gives false.
	 */
	private static boolean containsMelnevoComment(List<IPullRequestRestClient.ThreadComment> threadComments) {
		return CollectionUtils
				.anyMatch(threadComments, (threadComment) -> MergeRequestAnnotationTriggerBase.isMelnevoComment(threadComment.getContent()));
	}

	/**
	 * Deletes a comment from a pull request thread.
	 */
	public void deletePullRequestComment(String repositoryName, int pullRequestId, int threadId, int commentId)
			throws ServiceCallException {
		// The comment id is what gets logged as the identifier for this call.
		MergeRequestUtils.performServiceCallWithLogging("delete pull request comment",
				clientWithProjectInUrl.getServerAddress(), commentId, () -> RestClientUtils.execute(clientWithProjectInUrl
						.createPullRequestRestClient().deletePullRequestComment(repositoryName, pullRequestId, threadId, commentId)));
	}

	/**
	 * Creates a pull request thread.
	 */
	public void createPullRequestThread(String repositoryName, int pullRequestId,
			IPullRequestRestClient.PullRequestThread thread) throws ServiceCallException {
		MergeRequestUtils.performServiceCallWithLogging("create pull request thread",
				clientWithProjectInUrl.getServerAddress(), pullRequestId, () -> RestClientUtils.execute(clientWithProjectInUrl
						.createPullRequestRestClient().createPullRequestThread(repositoryName, pullRequestId, thread)));
	}

}
