/*
 * Wraps the Bitbucket Cloud REST API (version 2.0) for one installation: listing repositories,
 * reading pull requests, resolving commit hashes, listing collaborators and posting build
 * statuses. Each method builds its URL with getApiUrl, attaches a bearer token fetched anew from
 * getInstallationToken, and hands the request to executeAndParseRequest, which expects status 200
 * and returns the reply as the given class. For list endpoints the first page is fetched, then
 * getNextPage follows each page's "next" link until it is null. The client holds no state besides
 * its constructor arguments.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketCloudClient {

	private static final String API_PATH_REPOSITORIES = "repositories";
	private static final String API_PATH_TEAMS = "teams";
	public static final String GIT_USERNAME = "x-token-auth";
	/**
	 * Base URL used by the two-argument constructor; the three-argument constructor accepts any
	 * other base URL.
	 */
	public static final String API_URL = "https://api.bitbucket.org";

	/** The URL to configured Bitbucket Cloud API. */
	private final String apiUrl;
	private final BitbucketCloudInstallationIndex.BitbucketInstallation installation;
	private final AccessTokenIndex accessTokenIndex;

	public BitbucketCloudClient(BitbucketCloudInstallationIndex.BitbucketInstallation installation,
			AccessTokenIndex accessTokenIndex) {
		this(API_URL, installation, accessTokenIndex);
	}

	public BitbucketCloudClient(String apiUrl, BitbucketCloudInstallationIndex.BitbucketInstallation installation,
			AccessTokenIndex accessTokenIndex) {
		this.apiUrl = apiUrl;
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Builds a Bitbucket Cloud API URL from the given parts. Returns the full
	 * URL with the '/' suffix.
	 */
	private String getApiUrl(String... parts) {
		// The version segment "/2.0/" always follows the base URL and a '/' always ends the
		// result: base "B" with parts "repositories", "acme/web", "pullrequests" gives
		// "B/2.0/repositories/acme/web/pullrequests/", and callers append query strings after that
		// slash. Parts are joined as given, without URL encoding, so the '/' inside a repository
		// full name becomes a path separator.
		return apiUrl + "/2.0/" + String.join("/", parts) + "/";
	}

	/** Returns the access token for the installation of this client. */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	/**
	 * Lists the repositories under the installation's user name, following the "next" link of each
	 * response page up to the last one.
	 */
	public BitbucketInstallationRepositories.InstallationRepositories getInstallationRepositories()
			throws ServiceCallException, StorageException {
		// The installation's user name is the path segment, so the listing covers that account's
		// repositories.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, installation.getInstallationUsername()));
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		BitbucketInstallationRepositories.InstallationRepositories repositories = executeAndParseRequest(request,
				HttpStatus.SC_OK, BitbucketInstallationRepositories.InstallationRepositories.class);
		// The loop ends only if addPage takes over the merged page's "next" link; otherwise
		// getNextPageUrl would keep returning the same URL and the same page would be requested
		// again.
		while (repositories.getNextPageUrl() != null) {
			repositories.addPage(getNextPage(repositories.getNextPageUrl(),
					BitbucketInstallationRepositories.InstallationRepositories.class));
		}
		return repositories;
	}

	public BitbucketCloudPullRequest.PullRequests getAllOpenPullRequests(String repository)
			throws ServiceCallException, StorageException {
		// The fields filter restricts the response to the values the parsed classes map, each
		// prefixed with "values.", and the "next" link of each page, followed up to the last page.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repository, "pullrequests") + "?fields=next,"
				+ String.join(",", BitbucketCloudPullRequest.PullRequests.FIELDS));
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		BitbucketCloudPullRequest.PullRequests pullRequests = executeAndParseRequest(request, HttpStatus.SC_OK,
				BitbucketCloudPullRequest.PullRequests.class);
		// PullRequests.addPage appends the page's values and copies its "next" link, so once the
		// last page is merged getNextPageUrl returns null and the loop stops.
		while (pullRequests.getNextPageUrl() != null) {
			pullRequests.addPage(
					getNextPage(pullRequests.getNextPageUrl(), BitbucketCloudPullRequest.PullRequests.class));
		}
		return pullRequests;
	}

	public BitbucketCloudPullRequest.PullRequest getPullRequest(String repository, long pullRequestId)
			throws ServiceCallException, StorageException {
		// For id 42 in "acme/web" the URL ends in
		// "repositories/acme/web/pullrequests/42/?fields=id,title,source.commit.hash,...",
		// limiting the reply to what PullRequest maps.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repository, "pullrequests",
				Long.toString(pullRequestId)) + "?fields=" + String.join(",", BitbucketCloudPullRequest.PullRequest.FIELDS));
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.PullRequest.class);
	}

	public String getFullCommitHash(String repository, String shortenedHash)
			throws ServiceCallException, StorageException {
		// The given hash, short or full, goes into the path; the reply is filtered to the "hash"
		// field, whose value is returned.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repository, "commit", shortenedHash) + "?fields=hash");
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.Commit.class).getHash();
	}

	public List<String> getCollaboratorUsernames(String repositoryFullName)
			throws ServiceCallException, StorageException {
		// The repository name is put into the query between encoded double quotes without further
		// escaping, so names with quotes or ampersands change the query. The fields filter keeps
		// the "next" link of each response page, which is followed up to the last page.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_TEAMS, installation.getInstallationUsername(),
				"permissions/repositories") + "?q=repository.full_name=%22" + repositoryFullName + "%22&fields=next,values.user.nickname");
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		BitbucketCloudUser.Collaborators collaborators = executeAndParseRequest(request, HttpStatus.SC_OK,
				BitbucketCloudUser.Collaborators.class);
		// Pages are not merged into one object here: each page's user names are copied into this
		// list, and collaborators is replaced by the next page, whose own "next" link drives the
		// loop.
		List<String> usernames = new ArrayList<>(collaborators.getUserNames());
		while (collaborators.getNextPageUrl() != null) {
			collaborators = getNextPage(collaborators.getNextPageUrl(), BitbucketCloudUser.Collaborators.class);
			usernames.addAll(collaborators.getUserNames());
		}
		return usernames;
	}

	public void postCommitStatus(CommitStatus status, String repositoryFullName, String commit)
			throws ServiceCallException, StorageException, IOException {
		HttpPost postRequest = new HttpPost(getApiUrl(API_PATH_REPOSITORIES, repositoryFullName,"commit",
				commit, "statuses/build"));
		postRequest.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		postRequest.addHeader("Authorization", "Bearer " + getInstallationToken());
		// The post runs inside a wrapper that receives a message with the status name and
		// description, the request URI and the commit; the lambda ignores its argument and sends
		// the request with the status.
		MergeRequestUtils.performServiceCallWithLogging("post status: " + status.getName() + ", " + status.getDescription(),
				postRequest.getURI().toString(), commit, ignored -> {
					BitbucketUtils.executePutOrPostRequest(postRequest,
							status);
				});
	}

	/** Reads the response page that the "next" link of the previous page points to. */
	private <T> T getNextPage(String nextPageUrl, Class<T> expectedType) throws ServiceCallException, StorageException {
		// The URL is used exactly as the previous page returned it, not rebuilt with getApiUrl, so
		// whatever query it carries is sent unchanged.
		HttpGet request = new HttpGet(nextPageUrl);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return executeAndParseRequest(request, HttpStatus.SC_OK, expectedType);
	}

	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType)
			throws ServiceCallException {
		// Every caller in this class passes status 200; the application/json content type string
		// and a null argument are passed through unchanged.
		return HttpClientUtils.executeAndParseRequest(request, expectedStatusCode, expectedType,
				null, org.apache.http.entity.ContentType.APPLICATION_JSON.toString());
	}

}
