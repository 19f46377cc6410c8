/*
 * Wraps SCM-Manager REST v2 calls, including the Melnevo plugin endpoints, in methods that each
 * build a URL from baseUrl, API_URI and a resource path, add a Basic authorization header and pass
 * the request to a shared helper. GET requests go through
 * GithubMachineManClient.executeAndParseRequest, which expects status 200 and parses the body into
 * a given type. PUT and POST requests go through BitbucketUtils.executePutOrPostRequest, which
 * serializes a body object. DELETE requests go through BitbucketUtils.executeDeleteRequest. The
 * only state is the normalized base URL and the encoded credentials, both final and fixed in the
 * constructor, so one instance serves any number of calls. Small private Jackson-annotated classes
 * shape the request and response bodies.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client implementation of the SCM-Manager REST API (v2). The Melnevo plugin for SCM-Manager offers endpoints to
 * access pull request for integrating SCM-Manager with Melnevo.
 */
public class ScmManagerClient {

	/**
	 * Relative path placed directly after baseUrl, which always ends with "/", so no slash is
	 * needed in front of it.
	 */
	private static final String API_URI = "scm/api/v2/";

	/**
	 * Jackson names for the two fields, used if an instance itself is serialized.
	 */
	@JsonProperty("baseUrl")
	private final String baseUrl;

	@JsonProperty("accessToken")
	private final String accessToken;

	/** Constructor using external credentials */
	public ScmManagerClient(ExternalCredentials externalCredentials) {
		// The credentials' uri becomes the SCM-Manager base URL, and the username and password
		// become the Basic credentials.
		this(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
	}

	/** Constructor with basic authorization (credentials are encoded as Base64) */
	public ScmManagerClient(String baseUrl, String username, String password) {
		// Adding the trailing slash lets every method concatenate API_URI directly, whether or not
		// the configured URL already ended in "/".
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// The token is computed once as Base64 of "username:password" and reused in the
		// Authorization header of every request.
		this.accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	/** Get the HTTP clone URL of the repository with the given <code>repositoryName</code>. */
	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName)
			throws ServiceCallException {
		// The repository name is appended unencoded, so a "namespace/name" value stays as two path
		// segments.
		HttpGet request = new HttpGet(baseUrl + API_URI + "repositories/" + repositoryName);
		// The SCM-Manager repository media type is passed to the helper for the expected response.
		ScmManagerRepository scmManagerRepository = executeAndParseGetRequest(request, ScmManagerRepository.class,
				"application/vnd.scmm-repository+json;v=2");
		// Empty when the parsed repository has no HTTP clone URL; callers decide how to handle
		// that, and ScmManagerFilesRetriever turns it into an error.
		return scmManagerRepository.getCloneUrl();
	}

	/**
	 * Fetches a single pull request through the Melnevo plugin endpoint rather than the core
	 * SCM-Manager API.
	 */
	public ScmManagerPullRequests.PullRequest getPullRequest(long pullRequestId, String repositoryName)
			throws ServiceCallException {
		// Repository name stays unencoded while the id is appended as a decimal number, e.g.
		// ".../melnevo/pull-request/ns/repo/42".
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "/" + pullRequestId);
		// The same plugin media type is used for the single, list and comment endpoints.
		return executeAndParseGetRequest(request, ScmManagerPullRequests.PullRequest.class, "application/vnd.scmm-melnevoPullRequest+json;v=2");
	}

	/** Set CI status to SCM-Manager */
	public void putCiStatus(ScmManagerCiStatus.CiStatus status, String repositoryName, long pullRequestId)
			throws ServiceCallException {
		// The status type and name become path segments as given, and the same status object is
		// also sent as the body.
		HttpPut putRequest = new HttpPut(baseUrl + API_URI + "ci/" + repositoryName + "/pullrequest/" + pullRequestId + "/" + status.getType() + "/" + status.getName());
		// In executePutOrPostRequest this media type is set as the request's Content-Type.
		executePutOrPostRequest(putRequest, status, "application/vnd.scmm-cistatus+json;v=2");
	}

	/** Send URL of this Melnevo instance to the SCM-Manager plugin (configuration) */
	public void putMelnevoInstanceUrl(String melnevoUrl, String repositoryName) throws ServiceCallException {
		HttpPut putRequest = new HttpPut(baseUrl + API_URI + "melnevo/configuration/" + repositoryName);
		// Sends the body {"url": melnevoUrl} as plain JSON rather than a vendor media type.
		executePutOrPostRequest(putRequest, new MelnevoPluginUrl(melnevoUrl), "application/json");
	}

	/** Update the findings badge of the pull request with the given <code>pullRequestId</code> */
	public void updateFindingsBadge(long pullRequestId, String repositoryName, String badgeAsMarkdown)
			throws ServiceCallException {
		// The pull request is addressed the same way as in getPullRequest, followed by a
		// "/findings" segment.
		HttpPut request = new HttpPut(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "/" + pullRequestId + "/findings");
		// Sends the body {"content": badgeAsMarkdown}.
		executePutOrPostRequest(request, new FindingsBadge(badgeAsMarkdown), "application/vnd.scmm-melnevoFindings+json;v=2");
	}

	/** Return all {@link ScmManagerPullRequests.PullRequest} that are in the status OPEN. */
	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequests(String repositoryName) throws ServiceCallException {
		// Open pull requests are filtered on the server through the status query parameter, not in
		// this client.
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "?status=OPEN");
		// The response is parsed into the wrapper type and only its list is returned.
		return executeAndParseGetRequest(request, ScmManagerPullRequests.PullRequests.class, "application/vnd.scmm-melnevoPullRequest+json;v=2").getPullRequests();
	}

	/**	 Return all open {@link ScmManagerPullRequests.PullRequest} for a specific source branch. */
	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName, String sourceBranch)
			throws ServiceCallException {
		// Makes one request for all open pull requests, then narrows them locally.
		List<ScmManagerPullRequests.PullRequest> openPullRequests = getOpenPullRequests(repositoryName);
		// Matches by exact, case-sensitive string equality on the source branch name.
		return CollectionUtils.filter(openPullRequests, pullRequest -> pullRequest.getSourceBranch().equals(sourceBranch));
	}

	/** Return the last commit on a branch as a string */
	public String getLatestCommitOnBranch(String repositoryName, String branchName) throws ServiceCallException {
		// The branch name is URL-encoded, so a name such as "feature/x" becomes "feature%2Fx" and
		// stays a single path segment.
		HttpGet request = new HttpGet(baseUrl + API_URI + "repositories/" + repositoryName + "/branches/" + encodeBranch(branchName));
		BranchRevision branchWithRevision = executeAndParseGetRequest(request, BranchRevision.class, "application/vnd.scmm-branch+json;v=2");
		// Returns the revision string from the response, or null if the response had no "revision"
		// field.
		return branchWithRevision.revision;
	}

	/** Get {@link ScmManagerDiff.Diff} of the given pull request */
	public ScmManagerDiff.Diff getPullRequestDiff(String repositoryName, String sourceBranch, String targetBranch)
			throws ServiceCallException {
		// Source comes before target in the incoming path, and both are encoded so that slashes in
		// either branch name do not add path segments.
		HttpGet request = new HttpGet(baseUrl + API_URI + "repositories/" + repositoryName + "/incoming/"
				+ encodeBranch(sourceBranch) + "/" + encodeBranch(targetBranch) + "/diff/parsed");
		return executeAndParseGetRequest(request, ScmManagerDiff.Diff.class, "application/vnd.scmm-diffParsed+json;v=2");
	}

	/** Get comments of a pull request */
	public List<ScmManagerPullRequestComments.PullRequestComment> getPullRequestComments(String repositoryName, long pullRequestId)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/comments/" + repositoryName + "/" + pullRequestId);
		// Unwraps the comment list from the response wrapper.
		return executeAndParseGetRequest(request, ScmManagerPullRequestComments.PullRequestComments.class, "application/vnd.scmm-melnevoPullRequest+json;v=2").getComments();
	}

	/** Post a comment to a pull request */
	public void postPullRequestComment(String repositoryName, long pullRequestId, ScmManagerPullRequestComments.PullRequestComment comment)
			throws ServiceCallException {
		// Uses the same path as getPullRequestComments but with POST, sending the serialized
		// comment as the body.
		HttpPost request = new HttpPost(baseUrl + API_URI + "melnevo/pull-request/comments/" + repositoryName + "/" + pullRequestId);
		executePutOrPostRequest(request, comment, "application/vnd.scmm-melnevoPullRequest+json;v=2");
	}

	/** Delete a comment from a pull request */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, String commentId)
			throws ServiceCallException {
		// The comment id is appended as given, after the pull request id.
		HttpDelete request = new HttpDelete(baseUrl + API_URI + "melnevo/pull-request/comments/" + repositoryName + "/" + pullRequestId + "/" + commentId);
		processDeleteRequest(request);
	}


	/**
	 * Uses form-style URL encoding, so a slash becomes %2F and a space becomes "+".
	 */
	private static String encodeBranch(String branchName) throws ServiceCallException {
		try {
			return URLEncoder.encode(branchName, FileSystemUtils.UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Turns the checked charset exception into ServiceCallException, so callers only
			// handle the exception type they already declare.
			throw new ServiceCallException("Encoding " + branchName + " failed: " + e.getMessage(), e);
		}
	}

	private void setBasicAuthenticationHeader(HttpRequestBase request) {
		// setHeader replaces any Authorization header already on the request.
		request.setHeader("Authorization", "Basic " + accessToken);
	}

	/**
	 * Adds authorization, then delegates parsing with 200 as the only accepted status and the
	 * given media type.
	 */
	private <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType, String responseContentType)
			throws ServiceCallException {
		setBasicAuthenticationHeader(request);

		return GithubMachineManClient.executeAndParseRequest(request, HttpStatus.SC_OK, expectedType, null,
				responseContentType);
	}

	/**
	 * Adds authorization before the helper executes the delete.
	 */
	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		setBasicAuthenticationHeader(deleteRequest);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	private void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize, String responseContentType)
			throws ServiceCallException {
		// The media type argument is sent as the request's Content-Type header.
		request.setHeader("Content-Type", responseContentType);
		setBasicAuthenticationHeader(request);

		try {
			BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
		} catch (UnsupportedEncodingException e) {
			// The serialization's encoding failure is wrapped in ServiceCallException, keeping its
			// message and cause.
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/**
	 * Response shape for the branch endpoint; only "revision" is mapped.
	 */
	private static class BranchRevision {
		@JsonProperty("revision")
		private String revision;
	}

	/**
	 * Request body for updateFindingsBadge, serialized as {"content": badgeAsMarkdown}.
	 */
	private static class FindingsBadge {
		@JsonProperty("content")
		private final String content;

		private FindingsBadge(String content) {
			this.content = content;
		}
	}

	/**
	 * Body of the plugin configuration update, serialized as {"url": melnevoUrl}.
	 */
	private static class MelnevoPluginUrl {
		@JsonProperty("url")
		private final String url;

		private MelnevoPluginUrl(String url) {
			this.url = url;
		}
	}

}
