package com.melnevo.index.repository.git.scm_manager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.scm_manager.data.ScmFindingsBadge;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerRepository;

import java.io.UnsupportedEncodingException;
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
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends REST requests to the SCM-Manager to get merge request information and add status updates.
 */
public class ScmManagerClient {

	/**
	 * Path prefix of the REST API.
	 */
	private static final String API_URI = "api/v2/";

	/**
	 * Base URL of the SCM-Manager (e.g. https://scm.example/scm/).
	 */
	@JsonProperty("baseUrl")
	private final String baseUrl;

	/**
	 * Token for basic authentication. Base64 encoded <<SCM Manager account username>>:<<SCM Manager account password>>.
	 */
	@JsonProperty("accessToken")
	private final String accessToken;

	public ScmManagerClient(ExternalCredentials externalCredentials) {
		this(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
	}

	public ScmManagerClient(String baseUrl, String username, String password) {
		// Every request URL is built by plain concatenation onto the base URL, so it must end in a
		// slash.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// The credentials are encoded once, in the form username:password, for HTTP basic
		// authentication. getBytes uses the platform default charset, so non-ASCII credentials can
		// encode differently on different hosts.
		this.accessToken = Base64.encodeBase64String((username+":"+password).getBytes());
	}

	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName) throws ServiceCallException {
		String uri = baseUrl + API_URI + "repositories/" + repositoryName;
		HttpGet request = new HttpGet(uri);
		try {
			return executeAndParseGetRequest(request, ScmManagerRepository.class,
					"application/vnd.scmm-repository+json;v=2").getCloneUrl();
		} catch (ServiceCallException e) {
			// A hint for common setup mistakes replaces the raw error when one applies, and the
			// original stays attached as the cause.
			String userFriendlyMessage = extractUserFriendlyMessage(e, request);
			if (userFriendlyMessage != null) {
				throw new ServiceCallException(userFriendlyMessage, e);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Get pull request by id
	 *
	 * @param pullRequestId  pull request id
	 * @param repositoryName repository name
	 */
	public ScmManagerPullRequests.PullRequest getPullRequest(long pullRequestId, String repositoryName) throws ServiceCallException {
		// The repository name goes into the path unencoded, so a name containing characters
		// reserved in URLs changes the path.
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "/" + pullRequestId);
		return executeAndParseGetRequest(request, ScmManagerPullRequests.PullRequest.class,
				"application/vnd.scmm-melnevoPullRequest+json;v=2");
	}

	/**
	 * Updates CI/Metadata status of the pull request
	 *
	 * @param status CiStatus Status of the validation Metadata(typ, name, displayName, status(SUCCESS, FAILED)
	 * @param repositoryName repository name
	 * @param pullRequestId pull request id
	 */
	public void putCiStatus(ScmManagerCiStatus.CiStatus status, String repositoryName, long pullRequestId) throws ServiceCallException {
		// The type and name of the status become path segments, which makes each status keyed by
		// both on the server side.
		HttpPut putRequest = new HttpPut(baseUrl + API_URI + "ci/" + repositoryName + "/pullrequest/" + pullRequestId + "/" + status.getType() + "/" + status.getName());
		MergeRequestUtils.performServiceCallWithLogging("update status: " + status.getStatus() + ", " + status.getDisplayName(),
				putRequest.getURI().toString(), pullRequestId, ignored ->
						executePutOrPostRequest(putRequest, status, "application/vnd.scmm-cistatus+json;v=2"));

	}

	/**
	 * Posts the Melnevo instance's URL to the SCM-Manager so the SCM-Manager can back-link to the Melnevo web application.
	 *
	 * @param melnevoUrl   melnevo URL
	 * @param repositoryName repository name in SCM-Manager
	 */
	public void putMelnevoInstanceUrl(String melnevoUrl, String repositoryName) throws ServiceCallException {
		HttpPut putRequest = new HttpPut(baseUrl + API_URI + "melnevo/configuration/" + repositoryName);
		MergeRequestUtils.performServiceCallWithLogging("set instance URL: " + melnevoUrl,
				putRequest.getURI().toString(), repositoryName, ignored ->
						executePutOrPostRequest(putRequest, new MelnevoPluginUrl(melnevoUrl), "application/json"));
	}

	/**
	 * Update Findings badge of the pull request
	 *
	 * @param pullRequestId   pull request id
	 * @param repositoryName  repository name
	 * @param badgeAsMarkdown badge as markdown string
	 */
	public void updateFindingsBadge(long pullRequestId, String repositoryName, String badgeAsMarkdown) throws ServiceCallException {
		FindingsBadge findingsBadge = new FindingsBadge(badgeAsMarkdown);
		HttpPut putRequest = new HttpPut(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "/" +  pullRequestId + "/findings");
		MergeRequestUtils.performServiceCallWithLogging("update findings badge: " + badgeAsMarkdown,
				putRequest.getURI().toString(), repositoryName, ignored ->
						executePutOrPostRequest(putRequest, findingsBadge, "application/vnd.scmm-melnevoFindings+json;v=2"));
	}

	/**
	 * Returns the findings badge of the pull request as markdown
	 *
	 * @param pullRequestId   pull request id
	 * @param repositoryName  repository name
	 */
	public String getFindingsBadeAsMarkdown(long pullRequestId, String repositoryName) throws ServiceCallException {
		HttpGet getRequest = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "/" + pullRequestId +  "/findings");
		// An empty content type is passed here, unlike the other GET calls, which each name a
		// vendor media type.
		return executeAndParseGetRequest(getRequest, ScmFindingsBadge.class, "").getContent();
	}

	/**
	 * Returns the open pull requests of the given repository.
	 */
	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequests(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/" + repositoryName + "?status=OPEN");
		return executeAndParseGetRequest(request, ScmManagerPullRequests.PullRequests.class, "application/vnd.scmm-melnevoPullRequest+json;v=2")
				.getPullRequests();
	}

	/**
	 * Returns the comparison between branches in the specified repository.
	 */
	public ScmManagerDiff.Diff getPullRequestDiff(String repositoryName, String sourceBranch, String targetBranch) throws ServiceCallException {
		// Branch names are URL encoded because they can contain slashes, which would otherwise
		// split the path.
		HttpGet request = new HttpGet(baseUrl + API_URI + "repositories/" + repositoryName + "/incoming/" +
				UrlUtils.encodeToUtf8(sourceBranch) + "/" + UrlUtils.encodeToUtf8(targetBranch) + "/diff/parsed");
		return executeAndParseGetRequest(request, ScmManagerDiff.Diff.class, "application/vnd.scmm-diffParsed+json;v=2");
	}

	/**
	 * Get Pull request comments
	 *
	 * @param pullRequestId  pull request id
	 * @param repositoryName repository name
	 */
	public List<ScmManagerPullRequestComments.PullRequestComment> getPullRequestComments(String repositoryName, long pullRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "melnevo/pull-request/comments/" + repositoryName + "/" + pullRequestId);
		return executeAndParseGetRequest(request, ScmManagerPullRequestComments.PullRequestComments.class,
				"application/vnd.scmm-melnevoPullRequest+json;v=2").getComments();
	}

	/**
	 * Posts a comment to a pull request
	 *
	 * @param pullRequestId  pull request id
	 * @param repositoryName repository name
	 * @param comment Comment to add to the PR
	 */
	public void postPullRequestComment(String repositoryName, long pullRequestId, ScmManagerPullRequestComments.PullRequestComment comment) throws ServiceCallException {
		HttpPost postRequest = new HttpPost(baseUrl + API_URI + "melnevo/pull-request/comments/" + repositoryName + "/" + pullRequestId);
		MergeRequestUtils.performServiceCallWithLogging("post comment: " + comment.getComment(),
				postRequest.getURI().toString(), pullRequestId, ignored ->
						executePutOrPostRequest(postRequest, comment, "application/vnd.scmm-melnevoPullRequest+json;v=2"));
	}

	/**
	 * Deletes the comment with a given <code>commentId</code> from a pull request
	 *
	 * @param pullRequestId  pull request id
	 * @param repositoryName repository name
	 * @param commentId Id of the comment, which should be deleted.
	 */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, String commentId) throws ServiceCallException {
		HttpDelete request = new HttpDelete(baseUrl + API_URI +"melnevo/pull-request/comments/" + repositoryName + "/"+ pullRequestId + "/" + commentId);
		MergeRequestUtils.performServiceCallWithLogging("delete comment: " + commentId, request.getURI().toString(),
				pullRequestId, ignored -> processDeleteRequest(request));
	}

	/**
	 * Sets the 'Authorization' header for the given request, using the basic authentication mechanism.
	 */
	private void setBasicAuthenticationHeader(HttpRequestBase request) {
		// The header is set anew on every request, because each request object is built freshly by
		// its caller.
		request.setHeader("Authorization", "Basic " + accessToken);
	}

	private <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType, String responseContentType) throws ServiceCallException {
		setBasicAuthenticationHeader(request);
		return HttpClientUtils.executeAndParseRequest(request, HttpStatus.SC_OK, expectedType, null, responseContentType);
	}

	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		setBasicAuthenticationHeader(deleteRequest);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	private void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize, String responseContentType) throws ServiceCallException {
		// The value passed as the response content type is sent as the Content-Type of the request
		// body.
		request.setHeader("Content-Type", responseContentType);
		setBasicAuthenticationHeader(request);
		try {
			BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException(e.getMessage(), e);
		} catch (ServiceCallException e) {
			String userFriendlyMessage = extractUserFriendlyMessage(e, request);
			if (userFriendlyMessage != null) {
				// The status line is put in front here because the wrapped message replaces the
				// server's own text.
				String message = e.getStatusCode() + " " + e.getStatusMessage() + ". " + // Status line
						userFriendlyMessage;
				throw new ServiceCallException(message, e);
			} else {
				throw e;
			}
		}
	}

	/** Generates a user-friendly error message based on the context */
	private String extractUserFriendlyMessage(ServiceCallException e, HttpRequestBase request) {
		// A 403 is attributed to the missing MELNEVO role whatever endpoint was called.
		if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			return "Please make sure that the Melnevo user in the SCM-Manager has the permission role " +
					"MELNEVO" + ".";
		} else if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND
				&& request.getURI().getPath().contains("melnevo/configuration")) {
			return "Please make sure that the Melnevo plugin is installed in the SCM-Manager.";
		} else if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND && !baseUrl.endsWith("scm/")) {
			return "Could not access " + request.getURI() + ". Please make sure that the base URL in the SCM-Manager " +
					"account settings is provided including the path context (e.g. '/scm' in the default " +
					"installation).";
		} else {
			// Null means no hint is known, and callers rethrow the original exception unchanged.
			return null;
		}
	}

	/** JSON model class */
	private static class BranchRevision {
		/** Revision field. Only needed for auto-parsing JSON. */
		@JsonProperty("revision")
		private String revision;
	}

	/** JSON model class */
	private static class FindingsBadge {
		/**  FindingsBadge field. Only needed for auto-parsing JSON. */
		@JsonProperty("content")
		private final String content;

		private FindingsBadge(String content) {
			this.content = content;
		}
	}

	/** JSON model class */
	private static class MelnevoPluginUrl {
		/** URL field. Only needed for auto-parsing json. */
		@JsonProperty("url")
		private final String url;

		private MelnevoPluginUrl(String url) {
			this.url = url;
		}
	}

}
