/*
 * Resolves the Bitbucket Cloud installation that owns one repository and runs client calls against
 * that repository. Each operation calls createClient, which looks the installation up in the
 * installation index by the owner part of the repository name and builds a new
 * BitbucketCloudClient with the stored API URL, or the default when none is set. The repository
 * name and both indexes come either from the constructors or through the annotated fields.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A helper with some functionality for working with the bitbucket client.
 */
public class BitbucketCloudClientHelper {

	@StepParameter("repository-name")
	private String repositoryName;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/** An optional API url. The default is {@link BitbucketCloudClient#API_URL} */
	private String apiUrl = null;

	/**
	 * Leaves every field null; repositoryName and the indexes must be set before any method other
	 * than getRepositoryName is called, since all of those reach getBitbucketInstallation.
	 */
	public BitbucketCloudClientHelper() {
	}

	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	public BitbucketCloudClientHelper(String apiUrl, String repositoryName,
			BitbucketCloudInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex) {
		this(repositoryName, installationIndex, accessTokenIndex);
		this.apiUrl = apiUrl;
	}

	/** Returns the pull request with the given id. */
	public BitbucketCloudPullRequest.PullRequest getPullRequest(long pullRequestId)
			throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getPullRequest(repositoryName, pullRequestId);
	}

	public List<BitbucketCloudPullRequest.PullRequest> getAllPullRequests()
			throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		// getValues holds the pull requests of every page, because the client merges pages before
		// returning; Arrays.asList gives a fixed-size list backed by that array.
		return Arrays.asList(bitbucketClient.getAllOpenPullRequests(repositoryName).getValues());
	}

	/** Returns the full commit hash (e.g., if a short hash is given). */
	public String getFullCommitHash(String shortenedHash)
			throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = createClient();
		return bitbucketClient.getFullCommitHash(repositoryName, shortenedHash);
	}

	public BitbucketCloudInstallationIndex.BitbucketInstallation getBitbucketInstallation() throws StorageException {
		// The owner is the text before the first '/': "acme/web" gives "acme", and a name without
		// '/' is used whole. When no installation matches that owner, a StorageException naming
		// the repository is thrown.
		String[] parts = repositoryName.split("/");
		return installationIndex.getBitbucketInstallationForTeamOrUsername(parts[0]).orElseThrow(() -> new StorageException("No bitbucket installation found for repository: " + repositoryName));
	}

	public void postNewCommitStatus(CommitStatus status, String commit) throws StorageException, IOException, ServiceCallException {
		BitbucketCloudClient bitbucketClient = createClient();
		bitbucketClient.postCommitStatus(status, repositoryName, commit);
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Every call creates a new client and repeats the installation lookup, so a change in the
	 * index between calls takes effect on the next call.
	 */
	private BitbucketCloudClient createClient() throws StorageException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installation = getBitbucketInstallation();
		if (apiUrl != null) {
			return new BitbucketCloudClient(apiUrl, installation, accessTokenIndex);
		} else {
			return new BitbucketCloudClient(installation, accessTokenIndex);
		}
	}
}
