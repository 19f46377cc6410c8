/*
 * Wraps the Bitbucket Cloud REST API 2.0 for one installation: listing its repositories, open pull
 * requests and repository collaborators, reading a single pull request, expanding a short commit
 * hash and posting build statuses. Each request method builds its URL with getApiUrl, attaches a
 * bearer token taken from BitbucketCloudUtils through the access token index, and parses the JSON
 * answer into the given type through executeAndParseRequest, expecting status 200. List methods
 * follow each page's "next" link through getNextPage until it is null. The installation, token
 * index and base URL are fixed at construction.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketCloudClient {
	public static final String GIT_USERNAME = "x-token-auth";
	public static final String API_URL = "https://api.bitbucket.org";
	/**
	 * Base URL without the API version; getApiUrl appends the "/2.0/" segment.
	 */
	private final String apiUrl;
	private final BitbucketInstallation installation;
	private final AccessTokenIndex accessTokenIndex;

	private static final String API_PATH_REPOSITORIES = "repositories";
	private static final String API_PATH_TEAMS = "teams";

	public BitbucketCloudClient(BitbucketInstallation installation, AccessTokenIndex accessTokenIndex) {
		this(API_URL, installation, accessTokenIndex);
	}

	public BitbucketCloudClient(String apiUrl, BitbucketInstallation installation, AccessTokenIndex accessTokenIndex) {
		this.apiUrl = apiUrl;
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
	}

	private String getApiUrl(String... parts) {
		return apiUrl + "/2.0/" + String.join("/", parts) + "/";
	}

	/**
	 * Called anew for every request, including each follow-up page, so each request carries
	 * whatever token BitbucketCloudUtils returns at that moment.
	 */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	public InstallationRepositories getInstallationRepositories() throws ServiceCallException, StorageException {
		// The installation username is the path segment under which the repositories are listed.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, installation.getInstallationUsername()));
		request.setHeader("Authorization", " Bearer " + getInstallationToken());

		// Each response page but the last links the next one.
		InstallationRepositories repositories = executeAndParseRequest(request, 200, InstallationRepositories.class);
		// The loop ends only when the merged object's next link turns null, so addPage must take
		// over the link of each added page; otherwise the same page would be fetched forever.
		while (repositories.getNextPageUrl() != null) {
			repositories.addPage(getNextPage(repositories.getNextPageUrl(), InstallationRepositories.class));
		}
		return repositories;
	}

	public BitbucketCloudPullRequest.PullRequests getAllOpenPullRequests(String repositoryFullName) throws ServiceCallException, StorageException {
		// The field list limits the response to the values that PullRequest maps and the "next"
		// link of each page, followed up to the last page. Each value name carries the "values."
		// prefix because the list endpoint wraps results in a "values" array.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repositoryFullName, "pullrequests") + "?fields=next," + String.join(",", BitbucketCloudPullRequest.PullRequests.FIELDS));
		request.setHeader("Authorization", " Bearer " + getInstallationToken());

		BitbucketCloudPullRequest.PullRequests pullRequests = executeAndParseRequest(request, 200, BitbucketCloudPullRequest.PullRequests.class);
		// PullRequests.addPage appends the page's values and copies its "next" link, so the loop
		// stops after the last page, whose link is null.
		while (pullRequests.getNextPageUrl() != null) {
			pullRequests.addPage(getNextPage(pullRequests.getNextPageUrl(), BitbucketCloudPullRequest.PullRequests.class));
		}
		return pullRequests;
	}

	public BitbucketCloudPullRequest.PullRequest getPullRequest(String repositoryFullName, long id) throws ServiceCallException, StorageException {
		// A single pull request is not wrapped in "values", so the unprefixed PullRequest.FIELDS
		// list is used here.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repositoryFullName, "pullrequests", Long.toString(id)) + "?fields=" + String.join(",", BitbucketCloudPullRequest.PullRequest.FIELDS));
		request.setHeader("Authorization", " Bearer " + getInstallationToken());

		return executeAndParseRequest(request, 200, BitbucketCloudPullRequest.PullRequest.class);
	}

	public String getFullCommitHash(String repositoryFullName, String shortCommitHash) throws ServiceCallException, StorageException {
		// Restricting the answer to "hash" matches the Commit class, which maps only that field.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_REPOSITORIES, repositoryFullName, "commit", shortCommitHash) + "?fields=hash");
		request.setHeader("Authorization", " Bearer " + getInstallationToken());

		return executeAndParseRequest(request, 200, BitbucketCloudPullRequest.Commit.class).getHash();
	}

	public List<String> getCollaboratorUsernames(String repositoryFullName) throws ServiceCallException, StorageException {
		// The repository name goes unescaped into the "q" filter between %22 quotes. Only the
		// nicknames and the "next" link of each response page, followed up to the last page, are
		// returned.
		HttpGet request = new HttpGet(getApiUrl(API_PATH_TEAMS, installation.getInstallationUsername(), "permissions/repositories") + "?q=repository.full_name=%22" + repositoryFullName + "%22&fields=next,values.user.nickname");
		request.setHeader("Authorization", " Bearer " + getInstallationToken());

		BitbucketCloudUser.Collaborators collaborators = executeAndParseRequest(request, 200, BitbucketCloudUser.Collaborators.class);
		// Unlike the pull request loop, each page replaces collaborators, so the names are
		// gathered into this mutable copy before the next page is read.
		List<String> usernames = new ArrayList<>(collaborators.getUserNames());
		while (collaborators.getNextPageUrl() != null) {
			collaborators = getNextPage(collaborators.getNextPageUrl(), BitbucketCloudUser.Collaborators.class);
			usernames.addAll(collaborators.getUserNames());
		}
		return usernames;
	}

	public void postCommitStatus(CommitStatus status, String repositoryFullName, String commit) throws ServiceCallException, StorageException, UnsupportedEncodingException {
		// The commit and the fixed "statuses/build" segments form the path; getApiUrl adds the
		// trailing slash.
		HttpPost postRequest = new HttpPost(getApiUrl(API_PATH_REPOSITORIES, repositoryFullName, "commit", commit, "statuses/build"));
		postRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		postRequest.addHeader("Authorization", "Bearer " + getInstallationToken());

		BitbucketUtils.executePutOrPostRequest(postRequest, status);
	}

	/** Reads the response page that the "next" link of the previous page points to. */
	private <T> T getNextPage(String nextPageUrl, Class<T> expectedType) throws ServiceCallException, StorageException {
		// The link is used unchanged, not passed through getApiUrl.
		HttpGet request = new HttpGet(nextPageUrl);
		request.setHeader("Authorization", " Bearer " + getInstallationToken());
		return executeAndParseRequest(request, 200, expectedType);
	}

	/**
	 * Every request of this class reads JSON, so the content type is fixed here and only the
	 * expected status and target type vary.
	 */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType)
			throws ServiceCallException {
		return GithubMachineManClient.executeAndParseRequest(request, expectedStatusCode, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

}
