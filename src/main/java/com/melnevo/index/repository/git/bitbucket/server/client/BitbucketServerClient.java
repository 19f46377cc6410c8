package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.CodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.BitbucketPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequests;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.Reviewer;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.PullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs.PullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks.WebHook;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks.WebHooks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Requests to Bitbucket server's REST API. */
public class BitbucketServerClient {

	/**
	 * Base path of the versioned REST API; the server version lookup uses it directly, all
	 * project-scoped calls go through API_ENDPOINT.
	 */
	private static final String API_URI = "/rest/api/1.0/";
	private static final String API_ENDPOINT = API_URI + "projects/";
	/**
	 * Page size requested from the server for every paginated GET; the server may still return
	 * fewer entries per page, so the loop in the pagination helper stays needed.
	 */
	private static final int PAGE_LIMIT = 10000;
	/**
	 * Detects an existing query string such as "?path=" or "?direction=", so the page limit is
	 * appended with "&" instead of a second "?".
	 */
	private static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("\\?[a-zA-Z]+=");

	@JsonProperty("baseUrl")
	private final String baseUrl;
	@JsonProperty("accessToken")
	private final String accessToken;

	/**
	 * The access token is the Base64 of "username:password", as HTTP Basic authentication expects;
	 * a colon inside the username would shift the split on the server side.
	 */
	public BitbucketServerClient(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		// getBytes() uses the platform default charset, so non-ASCII credentials encode
		// differently across JVMs.
		accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	/** Creates an authenticated GET request to retrieve the pull request specified by the given ID */
	public PullRequest getPullRequest(long pullRequestId, String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, PullRequest.class);
	}

	/** Creates an authenticated GET request to retrieve all open pull request of a repository */
	public List<PullRequest> getOpenPullRequests(String repositoryName) throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests";
		return executeAndParseGetRequestWithPagination(url, accessToken, PullRequests.class).getValues();
	}

	/** Creates an authenticated GET request to retrieve all open pull requests from a given source branch */
	public List<PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName, String sourceBranchRefId)
			throws ServiceCallException {
		// The source branch ref id is URL-encoded because it contains slashes, for example
		// "refs/heads/feature".
		String url = baseUrl + API_ENDPOINT + repositoryName +
				"/pull-requests?direction=outgoing&at=" + UrlUtils.encodeToUtf8(sourceBranchRefId);
		return executeAndParseGetRequestWithPagination(url, accessToken, PullRequests.class).getValues();
	}

	/**
	 * Returns the repository specified by the given project.
	 * See also {@link #getRepositoryHttpCloneUrl(String)}. */
	public InstallationRepository getBitbucketRepository(String repositoryName) throws ServiceCallException {
		// Same request as getRepositoryHttpCloneUrl, but returns the whole repository object.
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, InstallationRepository.class);
	}

	/** Retrieves the webhooks already registered for this repository. */
	public List<WebHook> getRepositoryWebHooks(String repositoryName) throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/webhooks";
		return executeAndParseGetRequestWithPagination(url, accessToken, WebHooks.class).getValues();
	}

	/** Retrieves the http clone url for this project and repository. */
	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, InstallationRepository.class).getCloneUrl();
	}

	/** Retrieves the server's version information */
	public String getServerVersion() throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "application-properties");
		request.setHeader("Authorization", " Basic " + accessToken);

		// Only the version field of the application properties is read; other properties in the
		// response are ignored.
		return executeAndParseGetRequest(request, BitbucketVersionInformation.class).version;
	}

	/** Register a webhook for the given webhook url and events. */
	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, IOException {
		// Every hook created here carries the same fixed name and is active from the start.
		WebHook hook = new WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		MergeRequestUtils.performServiceCallWithLogging("reply to discussion", postRequest.getURI().toString(),
				StringUtils.concat(webHookEvents, ", "), ignored -> processPutOrPostRequest(postRequest, hook));
	}

	/** Updates an existing webhook url and webhook events. */
	public void updateRepositoryWebHook(int webHookId, String repositoryName, String webHookUrl,
			String[] webHookEvents) throws ServiceCallException, IOException {
		WebHook hook = new WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		// The webhook id must be one returned by getRepositoryWebHooks for this repository.
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/webhooks/" + webHookId);
		MergeRequestUtils.performServiceCallWithLogging("update webhook", putRequest.getURI().toString(),
				StringUtils.concat(webHookEvents, ", "), ignored -> processPutOrPostRequest(putRequest, hook));
	}

	/** Posts a new build status for the given commit */
	public void postNewCommitStatus(CommitStatus status, String commit) throws IOException, ServiceCallException {
		// Build statuses use a separate REST API root, not API_URI, and are keyed by commit hash
		// only, without repository.
		HttpPost postRequest = new HttpPost(baseUrl + "/rest/build-status/1.0/commits/" + commit);
		MergeRequestUtils.performServiceCallWithLogging("post status: " + status.getName() + ", " +
						status.getDescription(),
				postRequest.getURI().toString(),
				commit,
				ignored -> processPutOrPostRequest(postRequest, status));
	}

	/** Updates the description and reviewers of a pull request */
	public void putPullRequestDescription(String repositoryName, long pullRequestId, int lastVersion,
										  String newDescription, Reviewer[] reviewers) throws ServiceCallException {
		// lastVersion must match the current pull request version on the server, otherwise the
		// update is rejected; take it from getVersion of a freshly fetched pull request.
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		MergeRequestUtils.performServiceCallWithLogging("update pull request: " + newDescription,
				putRequest.getURI().toString(),
				pullRequestId,
				ignored -> processPutOrPostRequest(putRequest, new BitbucketPullRequestDescription(pullRequestId,
						lastVersion, newDescription, reviewers)));
	}

	/** Creates an authenticated GET request to retrieve the changes of a pull request */
	public PullRequestChanges getPullRequestChanges(String repositoryName, long pullRequestId)
			throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/changes";
		return executeAndParseGetRequestWithPagination(url, accessToken, PullRequestChanges.class);
	}

	/** Creates an authenticated GET request to retrieve the diff of a pull request */
	public PullRequestDiffs getPullRequestDiff(String repositoryName, long pullRequestId) throws ServiceCallException {
		HttpGet request =
				new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/diff");
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, PullRequestDiffs.class);
	}

	/** Returns the pull request comments on a given path  */
	public List<PullRequestComment> getPullRequestCommentsForPath(String repositoryName, long pullRequestId,
																  String path) throws ServiceCallException {
		// The path is URL-encoded so that slashes and spaces in file paths survive as one query
		// value.
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments?path=" +
				UrlUtils.encodeToUtf8(path);
		return executeAndParseGetRequestWithPagination(url, accessToken, PullRequestComments.class).getValues();
	}

	/** Deletes the given pull request comment.
	 * A comment can only be deleted if the version number matches the newest one. */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, long commentId, long commentVersion)
			throws ServiceCallException {
		// The comment version travels as a query parameter because a DELETE request carries no
		// body.
		HttpDelete deleteRequest = new HttpDelete(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments/" +
						commentId + "?version=" + commentVersion);

		MergeRequestUtils.performServiceCallWithLogging("delete comment",
				deleteRequest.getURI().toString(), pullRequestId, ignored -> processDeleteRequest(deleteRequest));
	}


	/** Adds a comment to the given code section or merge request */
	public void postPullRequestComment(String repositoryName, long pullRequestId, PullRequestInlineComment comment)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost postRequest = new HttpPost(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments");

		MergeRequestUtils.performServiceCallWithLogging("post comment: " + comment.text,
				postRequest.getURI().toString(), pullRequestId, ignored -> processPutOrPostRequest(postRequest,
						comment));
	}

	/** Performs a review of the given pull request */
	public void putPullRequestReview(String repositoryName, long pullRequestId, String userSlug, CodeStatus codeStatus)
			throws ServiceCallException, UnsupportedEncodingException {
		// The review is set by updating the participant entry of the given user slug on the pull
		// request.
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId +
				"/participants/" + userSlug);

		MergeRequestUtils.performServiceCallWithLogging("post review: " + codeStatus.status,
				putRequest.getURI().toString(), pullRequestId,
				ignored -> processPutOrPostRequest(putRequest, codeStatus));
	}

	/**
	 * Headers must be set before execution, since the shared helper only serializes the object and
	 * sends the request.
	 */
	private void processPutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
	}

	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		// setHeader replaces any earlier Content-Type; the other two headers are added, so calling
		// this twice on one request would duplicate them.
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.addHeader("Authorization", "Basic " + accessToken);
		// This header is sent on every write, not on reads.
		request.addHeader("X-Atlassian-Token", "no-check");
	}

	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		deleteRequest.setHeader("Authorization", " Basic " + accessToken);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	/** Executes the GET request and retrieves all paginated results. */
	private static <T extends BitbucketServerPagination<S>, S> T executeAndParseGetRequestWithPagination(String url,
																										 String accessToken,
																										 Class<T> expectedType)
			throws ServiceCallException {
		// The limit is appended once here and reused for every page, so each follow-up URL only
		// adds the start offset.
		String urlWithPageLimitParam = appendPageLimitParameterToUrl(url);

		HttpGet request = new HttpGet(urlWithPageLimitParam);
		request.setHeader("Authorization", " Basic " + accessToken);
		T dataObject = executeAndParseGetRequest(request, expectedType);
		List<S> result = new ArrayList<>(dataObject.getValues());
		// Loops until the server reports the last page; each iteration issues one more
		// authenticated request starting at nextPageStart.
		while (dataObject.hasNextPage()) {
			request = new HttpGet(urlWithPageLimitParam + "&start=" + dataObject.getNextPageStart());
			request.setHeader("Authorization", " Basic " + accessToken);
			dataObject = executeAndParseGetRequest(request, expectedType);
			result.addAll(dataObject.getValues());
		}
		// return the last dataObject but set its values to all accumulated values to avoid defining
		// a container object, which will make further processing harder
		dataObject.setValues(result);
		// Fields other than the values, such as the hashes of PullRequestChanges, come from the
		// last page fetched.
		return dataObject;
	}

	/**
	 * Appends a parameter specifying the page limit to the given url.
	 * If the url already contains get parameters, it will not start another parameter list.
	 */
	private static String appendPageLimitParameterToUrl(String url) {
		// The pattern needs at least one letter followed by "=", so a URL ending in a bare "?"
		// gets a second "?".
		boolean containsQueryParam = QUERY_PARAM_PATTERN.matcher(url).find();
		if (containsQueryParam) {
			url += "&";
		} else {
			url += "?";
		}
		url += "limit=" + PAGE_LIMIT;
		return url;
	}

	/** Executes the given request and checks for a 200 response code */
	private static <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType)
			throws ServiceCallException {
		// Any response code other than 200 makes the helper fail with a ServiceCallException.
		return HttpClientUtils.executeAndParseRequest(request, HttpStatus.SC_OK, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/** Container for the version information returned from Bitbucket server */
	private static class BitbucketVersionInformation {
		@JsonProperty("version")
		private String version;
	}
}
