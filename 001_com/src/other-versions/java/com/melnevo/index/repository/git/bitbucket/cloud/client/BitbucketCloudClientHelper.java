package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudPullRequest.PullRequest;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helper class for set up a {@link BitbucketCloudClient}. */
public class BitbucketCloudClientHelper {

	/**
	 * Full repository name in "owner/repo" form. The part before the first "/" selects the
	 * installation.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/**
	 * When this stays null, createClient falls back to the default Bitbucket Cloud API URL.
	 */
	private String apiUrl = null;

	/**
	 * No-argument constructor that leaves the annotated fields to be filled in by injection.
	 */
	public BitbucketCloudClientHelper() {
	}

	/** Constructor with the mandatory field for the {@link BitbucketCloudClient}. */
	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Variant for a non-default API base URL. It is applied after the delegated constructor has
	 * set the other fields.
	 */
	public BitbucketCloudClientHelper(String apiUrl,
			String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this(repositoryName, installationIndex, accessTokenIndex);
		this.apiUrl = apiUrl;
	}

	/**
	 * Get a pull request by its ID from the Bitbucket Cloud repository.
	 *
	 * @param pullRequestId The pull request ID to load.
	 * @return The loaded BitbucketCloudPullRequest.PullRequest loaded with fields specified in
	 * 		   BitbucketCloudPullRequest.PullRequest.FIELDS
	 * @throws ServiceCallException if the HTTP request fails.
	 */
	public PullRequest getPullRequest(long pullRequestId) throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getPullRequest(repositoryName, pullRequestId);
	}

	/**
	 * Get all open pull requests.
	 *
	 * @return A list of all open PullRequests with fields specified by BitbucketCloudPullRequest.PullRequest.FIELDS.
	 * @throws ServiceCallException if the HTTP request fails.
	 */
	public List<PullRequest> getAllPullRequests() throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		// A null "values" array in the response makes Arrays.asList throw. The returned list is
		// fixed-size.
		return Arrays.asList(bitbucketClient.getAllOpenPullRequests(repositoryName).getValues());
	}

	/**
	 * Load the full hash of a commit from a shortened hash.
	 *
	 * @param shortenedHash The shortened commit hash.
	 * @return A string containing the full hash.
	 * @throws ServiceCallException if the HTTP request fails.
	 */
	public String getFullCommitHash(String shortenedHash) throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getFullCommitHash(repositoryName, shortenedHash);
	}

	/**
	 * Looks the installation up by the owner segment of repositoryName. A name without "/" uses
	 * the whole name as the owner. An unknown owner raises a StorageException instead of returning
	 * null.
	 */
	public BitbucketInstallation getBitbucketInstallation() throws StorageException {
		String[] parts = repositoryName.split("/");
		return installationIndex.getBitbucketInstallationForTeamOrUsername(parts[0])
				.orElseThrow(() -> new StorageException("No bitbucket installation found for repository: " + repositoryName));
	}

	/** Post a new commit status. */
	public void postNewCommitStatus(CommitStatus status, String commit) throws StorageException, UnsupportedEncodingException, ServiceCallException {
		BitbucketCloudClient bitbucketClient = createClient();
		bitbucketClient.postCommitStatus(status, repositoryName, commit);
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Builds a fresh client and resolves the installation again on each call, so changes in the
	 * installation index are seen on the very next request.
	 */
	private BitbucketCloudClient createClient() throws StorageException {
		BitbucketInstallation installation = getBitbucketInstallation();
		if (apiUrl != null) {
			return new BitbucketCloudClient(apiUrl, installation, accessTokenIndex);
		} else {
			return new BitbucketCloudClient(installation, accessTokenIndex);
		}
	}
}
