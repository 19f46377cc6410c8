/*
 * Supplies the Git connection details for a Bitbucket Cloud repository by way of the app
 * installation of the repository's team or user. init resolves that installation from the global
 * installation index using the first part of the repository name. The other methods get an
 * installation through getInstallation() and pair it with the inherited access token index, either
 * to build a BitbucketCloudClient or to get an installation token. That token serves as the
 * password for the fixed user name x-token-auth, both in the connector user/password pair and in
 * ExternalCredentials. Storage and service call failures are rethrown as RepositoryException.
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
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * {@link AppBasedGitRepositoryDataRetriever} implementation for Bitbucket Cloud.
 */
public class BitbucketCloudDataRetriever
		extends AppBasedGitRepositoryDataRetriever<BitbucketInstallation> {

	/**
	 * Used only by init to open the Bitbucket Cloud installation index; token lookups go through
	 * the inherited accessTokenIndex instead.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Creates a new {@link BitbucketCloudDataRetriever}.
	 *
	 * @param accessTokenIndex    index holding the access tokens
	 * @param serverOptionIndex   index holding the server options
	 * @param globalStorageSystem storage used to look up the Bitbucket installation
	 */
	public BitbucketCloudDataRetriever(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
									   GlobalStorageSystem globalStorageSystem) {
		// The base constructor takes the two indexes in the reverse order of this constructor's
		// parameters.
		super(serverOptionIndex, accessTokenIndex);
		this.globalStorageSystem = globalStorageSystem;
	}

	@Override
	protected void checkUserIsCollaborator(String username,
										   String repositoryName) throws ProjectConfigurationException, RepositoryException {
		BitbucketInstallation appInstallation = getInstallation();
		// Each call builds a new client. The check is the descriptor's static one, also used at
		// project creation, and throws ProjectConfigurationException when username is not among
		// the repository's collaborators.
		BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
		try {
			BitbucketCloudRepositoryConnectorDescriptor.checkUserIsCollaborator(client, username, repositoryName);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException {
		// The user name is constant; only the token varies, and it is fetched again on every call
		// rather than cached here.
		return new Pair<>("x-token-auth", getInstallationToken());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException {
		// The first argument is a fixed label; the repository URI string ties these credentials to
		// this one repository.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-token-auth",
				getInstallationToken());
	}

	private String getInstallationToken() throws RepositoryException {
		try {
			BitbucketInstallation appInstallation = getInstallation();
			// Shared by both credential methods so that service and storage failures map to
			// RepositoryException in one place.
			return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, appInstallation);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		// Only the second part, the repository slug, is needed here; the team or user part is what
		// init uses to pick the installation.
		String repositorySlug = GitHubClientHelper
				.splitRepositoryName(repositoryName, ProjectConfigurationException::new).getSecond();
		BitbucketInstallation appInstallation = getInstallation();
		BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
		try {
			// The slug is searched only among repositories the installation can access, so a
			// repository outside the installation's access fails the same way as one that does not
			// exist.
			InstallationRepository repository = client.getInstallationRepositories()
					.getRepositoryByName(repositorySlug).orElseThrow(() -> new ProjectConfigurationException(
							"Repository " + repositorySlug + " not found. This either does not exist or the installation is not allowed to access the repository."));
			// A malformed clone URL from the response surfaces as URISyntaxException and is
			// reported as a configuration error below, keeping the parser message.
			return UrlUtils.convertUriFromUrl(BitbucketUtils.getCloneUrlFromResponse(repository));
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository uri: " + e.getMessage(), e);
		}
	}

	@Override
	protected BitbucketInstallation init(String repositoryName,
										 ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		// Passing ProjectConfigurationException::new makes a name the helper cannot split fail as
		// a configuration error; only the first part, the team or user, is used to find the
		// installation.
		Pair<String, String> splitRepositoryName = GitHubClientHelper
				.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
		try {
			return BitbucketCloudRepositoryConnectorDescriptor
					.findInstallationForOrganizationOrUser(splitRepositoryName.getFirst(), globalStorageSystem);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
