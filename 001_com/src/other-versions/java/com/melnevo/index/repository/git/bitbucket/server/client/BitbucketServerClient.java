/*
 * Wraps the Bitbucket Server REST API in Apache HttpClient requests. Each public method builds a
 * URL from the base URL, an API root and a caller-supplied repository path, adds the Basic
 * credential computed once in the constructor, and passes the request to a shared executor. Reads
 * go through executeAndParseGetRequest, which expects HTTP 200 and JSON and maps the body onto a
 * Jackson-annotated type. List reads keep requesting pages until a response reports that it is the
 * last one. Writes set JSON and authorization headers and then serialize a body object through
 * BitbucketUtils.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class BitbucketServerClient {

	/** The base URI for Bitbucket Server REST API v1.0 */
	private static final String API_URI = "/rest/api/1.0/";
	/**
	 * Most endpoints sit under projects/. repositoryName is appended right after it, unencoded, so
	 * callers pass the remaining path segments already formed.
	 */
	private static final String API_ENDPOINT = API_URI + "projects/";
	/**
	 * Requested on every paged call to cut round trips. The loop still follows nextPageStart
	 * whenever a response is not marked as the last page.
	 */
	private static final int PAGE_LIMIT = 10000;
	/**
	 * Detects a query string that is already present, such as "?direction=" or "?path=", so the
	 * limit is joined with "&" rather than a second "?". Only letters are accepted between "?" and
	 * "=".
	 */
	private static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("\\?[a-zA-Z]+=");

	@JsonProperty(value = "baseUrl")
	private final String baseUrl;

	/**
	 * Holds the Base64 form of "username:password", not the raw password. The same value is placed
	 * after "Basic" in every request.
	 */
	@JsonProperty(value = "accessToken")
	private final String accessToken;

	public BitbucketServerClient(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		// Example: username "user" and password "pw" encode "user:pw" to "dXNlcjpwdw==".
		this.accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	/** Retrieves a single pull request */
	public BitbucketServerPullRequest.PullRequest getPullRequest(long pullRequestId, String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		return executeAndParseGetRequest(request, BitbucketServerPullRequest.PullRequest.class);
	}

	/** Retrieves a list of pull requests for a Bitbucket Server repository */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequests(String repositoryName)
			throws ServiceCallException {
		// Paged read: the returned list holds the values of every page fetched.
		String url = this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests";
		return executeAndParseGetRequestWithPagination(url, this.accessToken,
				BitbucketServerPullRequest.PullRequests.class).getValues();
	}

	/** Retrieves a list of pull requests originating from the given branch */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName,
																						   String sourceBranchRefId) throws ServiceCallException {
		// sourceBranchRefId is appended unencoded. Because "?direction=" is already present, the
		// limit is added as "&limit=10000".
		String url = this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests?direction=outgoing&at=" +
				sourceBranchRefId;
		return executeAndParseGetRequestWithPagination(url, this.accessToken,
				BitbucketServerPullRequest.PullRequests.class).getValues();
	}

	/** Retrieves a single Bitbucket Server repository */
	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(this.baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		return executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class);
	}

	/** Retrieves a list of web hooks for a given Bitbucket Server repository */
	public List<BitbucketServerWebHooks.WebHook> getRepositoryWebHooks(String repositoryName)
			throws ServiceCallException {
		String url = this.baseUrl + API_ENDPOINT + repositoryName + "/webhooks";
		return executeAndParseGetRequestWithPagination(url, this.accessToken,
				BitbucketServerWebHooks.WebHooks.class).getValues();
	}

	/** Returns the HTTP clone URL for a given repository name */
	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName) throws ServiceCallException {
		// Fetches the same resource as getBitbucketRepository and reduces it to the repository's
		// clone URL.
		HttpGet request = new HttpGet(this.baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		BitbucketInstallationRepositories.InstallationRepository repository =
				executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class);
		return repository.getCloneUrl();
	}

	/** Returns the version of the configured Bitbucket Server */
	public String getServerVersion() throws ServiceCallException {
		// application-properties sits directly under the API root, not under projects/, so API_URI
		// is used instead of API_ENDPOINT.
		HttpGet request = new HttpGet(this.baseUrl + API_URI + "application-properties");
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		BitbucketVersionInformation versionInfo =
				executeAndParseGetRequest(request, BitbucketVersionInformation.class);
		// The private nested class is readable here because it belongs to this class.
		return versionInfo.version;
	}

	/** Create a Repository Webhook */
	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, UnsupportedEncodingException {
		// Every hook created here gets the same fixed name and true as its last constructor
		// argument.
		BitbucketServerWebHooks.WebHook hook =
				new BitbucketServerWebHooks.WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		HttpPost postRequest = new HttpPost(this.baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		processPutOrPostRequest(postRequest, hook);
	}

	/** Update a Repository WebHook */
	public void updateRepositoryWebHook(int webHookId, String repositoryName, String webHookUrl,
										String[] webHookEvents) throws ServiceCallException, UnsupportedEncodingException {
		BitbucketServerWebHooks.WebHook hook =
				new BitbucketServerWebHooks.WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		// The PUT resends the whole hook body, so name, URL, events and flag are all replaced
		// together.
		HttpPut putRequest =
				new HttpPut(this.baseUrl + API_ENDPOINT + repositoryName + "/webhooks/" + webHookId);
		processPutOrPostRequest(putRequest, hook);
	}

	/** Post a build status result to a commit */
	public void postNewCommitStatus(CommitStatus status, String commit)
			throws UnsupportedEncodingException, ServiceCallException {
		// Build statuses use their own REST root and are keyed only by commit hash, so no
		// repository path appears in this URL.
		HttpPost postRequest = new HttpPost(this.baseUrl + "/rest/build-status/1.0/commits/" + commit);
		processPutOrPostRequest(postRequest, status);
	}

	/** Update the description of a pull request in Bitbucket */
	public void putPullRequestDescription(String repositoryName, long pullRequestId, int lastVersion,
										  String newDescription, BitbucketServerPullRequest.Reviewer[] reviewers) throws ServiceCallException {
		HttpPut putRequest = new HttpPut(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" +
				pullRequestId);
		try {
			// lastVersion is sent as the body's version field, and the reviewers array goes in the
			// same body as the new description.
			processPutOrPostRequest(putRequest, new BitbucketServerPullRequest.BitbucketPullRequestDescription(
					pullRequestId, lastVersion, newDescription, reviewers));
		} catch (UnsupportedEncodingException e) {
			// Wrapped so that this method declares only ServiceCallException.
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/** Returns a list of changes for the specified pull request */
	public BitbucketServerPullRequestChanges.PullRequestChanges getPullRequestChanges(String repositoryName,
																					  long pullRequestId) throws ServiceCallException {
		// Because the pagination loop stores all values on the last page object, fromHash and
		// toHash come from the final page fetched.
		String url = this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/changes";
		return executeAndParseGetRequestWithPagination(url, this.accessToken,
				BitbucketServerPullRequestChanges.PullRequestChanges.class);
	}

	/** Returns the diff of a pull request */
	public BitbucketServerPullRequestDiffs.PullRequestDiffs getPullRequestDiff(String repositoryName,
																			   long pullRequestId) throws ServiceCallException {
		// The diff is read in a single request, with no limit or start parameters.
		HttpGet request =
				new HttpGet(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId +
						"/diff");
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		return executeAndParseGetRequest(request, BitbucketServerPullRequestDiffs.PullRequestDiffs.class);
	}

	/** Returns a list of pull request comments for the specified path */
	public List<BitbucketServerPullRequestComment.PullRequestComment> getPullRequestCommentsForPath(
			String repositoryName, long pullRequestId, String path) throws ServiceCallException {
		try {
			// The path goes into the query string, so it is URL-encoded as UTF-8. For example,
			// "src/a b.java" becomes "src%2Fa+b.java". The existing "?path=" then makes the limit
			// get appended with "&".
			String url = this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId +
					"/comments?path=" + URLEncoder.encode(path, FileSystemUtils.UTF8_ENCODING);
			return executeAndParseGetRequestWithPagination(url, this.accessToken,
					BitbucketServerPullRequestComment.PullRequestComments.class).getValues();
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/** Deletes a pull request comment */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, long commentId,
										 long commentVersion) throws ServiceCallException {
		// The comment's version travels as a query parameter, because a DELETE here carries no
		// body.
		HttpDelete deleteRequest =
				new HttpDelete(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" +
						pullRequestId + "/comments/" + commentId + "?version=" + commentVersion);
		processDeleteRequest(deleteRequest);
	}

	/** Add a pull request comment */
	public void postPullRequestComment(String repositoryName, long pullRequestId,
									   BitbucketServerPullRequestComment.PullRequestInlineComment comment)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost postRequest =
				new HttpPost(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId +
						"/comments");
		processPutOrPostRequest(postRequest, comment);
	}

	/** Set the code status (review state) of a pull request */
	public void putPullRequestReview(String repositoryName, long pullRequestId, String userSlug,
									 BitbucketServerCodeStatus.CodeStatus codeStatus)
			throws ServiceCallException, UnsupportedEncodingException {
		// The participant is addressed by userSlug in the path. The body is a CodeStatus such as
		// {"status":"APPROVED"}.
		HttpPut postRequest =
				new HttpPut(this.baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" +
						pullRequestId + "/participants/" + userSlug);
		processPutOrPostRequest(postRequest, codeStatus);
	}

	/** Performs a request and sets all necessary headers */
	private void processPutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		// Headers must be set before execution because BitbucketUtils sends the request as given.
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
	}

	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		// addHeader is used here, so an authorization header already on the request would be kept
		// alongside this one.
		request.addHeader(HttpHeaders.AUTHORIZATION, "Basic " + this.accessToken);
		// Atlassian servers check this header on state-changing requests; "no-check" skips their
		// XSRF token check.
		request.addHeader("X-Atlassian-Token", "no-check");
	}

	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		deleteRequest.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + this.accessToken);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	/** Retrieves all data for the specified pagination object */
	private static <T extends BitbucketServerPagination<S>, S> T executeAndParseGetRequestWithPagination(String url,
																										 String accessToken, Class<T> expectedType) throws ServiceCallException {
		// The limit is added once, so every later page URL can append "&start=" safely.
		String urlWithPageLimitParam = appendPageLimitParameterToUrl(url);
		HttpGet request = new HttpGet(urlWithPageLimitParam);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + accessToken);
		T dataObject = executeAndParseGetRequest(request, expectedType);
		// The values are copied into an ArrayList because getValues returns a fixed-size
		// Arrays.asList view that cannot take addAll.
		List<S> result = new ArrayList<>(dataObject.getValues());
		// Each pass fetches the page beginning at the previous response's nextPageStart and
		// replaces dataObject with that page. The loop ends when a page reports isLastPage.
		while (dataObject.hasNextPage()) {
			request = new HttpGet(urlWithPageLimitParam + "&start=" + dataObject.getNextPageStart());
			request.setHeader(HttpHeaders.AUTHORIZATION, " Basic " + accessToken);
			dataObject = executeAndParseGetRequest(request, expectedType);
			result.addAll(dataObject.getValues());
		}
		// The last page object is returned carrying every page's values. Any other fields it has
		// come from that last response only.
		dataObject.setValues(result);
		return dataObject;
	}

	/** Appends the limit argument for the maximum number of elements allowed per page */
	private static String appendPageLimitParameterToUrl(String url) {
		// Example: ".../webhooks" becomes ".../webhooks?limit=10000", while
		// ".../pull-requests?direction=outgoing&at=x" gets "&limit=10000" appended.
		boolean containsQueryParam = QUERY_PARAM_PATTERN.matcher(url).find();
		if (containsQueryParam) {
			url += "&";
		} else {
			url += "?";
		}
		url += "limit=" + BitbucketServerClient.PAGE_LIMIT;
		return url;
	}

	/** Executes a HTTPRequest and parses the response into a type */
	private static <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		// Only HTTP 200 is passed as the expected status, and the response body is parsed as JSON
		// into expectedType.
		return GithubMachineManClient.executeAndParseRequest(request, HttpStatus.SC_OK, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Maps only the "version" property of the application-properties response. getServerVersion
	 * reads that property.
	 */
	private static class BitbucketVersionInformation {
		@JsonProperty(value = "version")
		private String version;
	}
}
