/*
 * Gives the generic app-based Git data retriever what it needs for Bitbucket Cloud: the
 * installation that owns a repository, a token-based user name and password, external credentials,
 * the clone URI and a collaborator check. init resolves the installation from the owner part of
 * the repository name; the other methods then fetch it through getInstallation and build a
 * BitbucketCloudClient from it and the access token index. Storage and service failures are
 * rethrown as RepositoryException, while a bad or unknown repository name becomes
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Uses webservices to retrieve Bitbucket specific meta
 * data of repositories.
 */
public class BitbucketCloudDataRetriever
		extends AppBasedGitRepositoryDataRetriever<BitbucketInstallation> {

	/** The storage system used to access indexes. */
	private final SchemaAwareStorageSystem storageSystem;

	/**
	 * The storage system is kept only for init, which looks up the installation through it.
	 */
	public BitbucketCloudDataRetriever(AccessTokenIndex accessTokenIndex,
									   ServerOptionIndex serverOptionIndex, SchemaAwareStorageSystem schemaAwareStorageSystem) {
		super(serverOptionIndex, accessTokenIndex);
		this.storageSystem = schemaAwareStorageSystem;
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryName)
			throws ProjectConfigurationException, RepositoryException {
		// A new client is built on each call from the current installation and the inherited token
		// index.
		BitbucketInstallation appInstallation = getInstallation();
		BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
		try {
			BitbucketCloudRepositoryConnectorDescriptor.checkUserIsCollaborator(client, username, repositoryName);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException {
		// The password is the installation token and the user name is the fixed string
		// x-token-auth; the same pair is used in createExternalCredentials.
		return new Pair<>("x-token-auth", getInstallationToken());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException {
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-token-auth",
				getInstallationToken());
	}

	/**
	 * Both token callers go through here, so a failed installation lookup or token fetch always
	 * surfaces as a RepositoryException.
	 */
	private String getInstallationToken() throws RepositoryException {
		try {
			BitbucketInstallation appInstallation = getInstallation();
			return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, appInstallation);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected URI getRepositoryUri(String repositoryName) throws ProjectConfigurationException, RepositoryException {
		// Only the second part of the split name, the slug, is used here; a name that cannot be
		// split becomes a ProjectConfigurationException through the supplied constructor.
		String repositorySlug = GitHubClientHelper.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new).getSecond();
		BitbucketInstallation appInstallation = getInstallation();
		BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
		try {
			// The slug is looked up among the repositories the installation may access; when it is
			// absent, the lookup throws a configuration error rather than a repository error,
			// since the name itself cannot be used.
			InstallationRepository repository = client.getInstallationRepositories().getRepositoryByName(
							repositorySlug)
					.orElseThrow(() -> new ProjectConfigurationException("Repository " + repositorySlug
							+ " not found. This either does not exist or the installation is not allowed to access the " +
							"repository."));
			// The clone URL read from the repository entry is converted to a URI; a malformed one
			// lands in the URISyntaxException branch below.
			return UrlUtils.convertUriFromUrl(BitbucketUtils.getCloneUrlFromResponse(repository));
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}

	@Override
	protected BitbucketInstallation init(String repositoryName) throws ProjectConfigurationException,
			RepositoryException {
		// The first part of the split name, the organization or user, selects the installation,
		// for example acme in acme/app.
		Pair<String, String> splitRepositoryName = GitHubClientHelper.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new);
		try {
			return BitbucketCloudRepositoryConnectorDescriptor
					.findInstallationForOrganizationOrUser(splitRepositoryName.getFirst(), storageSystem);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

}
