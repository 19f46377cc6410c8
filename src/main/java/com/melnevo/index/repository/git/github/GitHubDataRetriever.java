/*
 * Implements the GitHub side of the app-based repository data retriever. init finds the owner's
 * app and installation, loads that app's configuration and returns an installation token. Lookups
 * go through GitHubInstallationIndex and may trigger a full synchronisation of it through
 * GitHubClientHelper. checkUserIsCollaborator reads the application description that init stores,
 * so init must run first. Storage and service failures are wrapped in RepositoryException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;

import java.net.URI;
import java.util.OptionalLong;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Implementation of {@link AppBasedGitRepositoryDataRetriever} for GitHub.
 * <p>
 * This implementation uses Apps to retrieve the information.
 */
public class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever<String> {

	private final GitHubInstallationIndex gitHubInstallationIndex;

	/**
	 * Set by init; checkUserIsCollaborator needs it, so it must be set before that check.
	 */
	private GitHubApplicationDescription applicationDescription;

	public GitHubDataRetriever(GitHubInstallationIndex gitHubInstallationIndex, AccessTokenIndex accessTokenIndex,
							   ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex, accessTokenIndex);
		this.gitHubInstallationIndex = gitHubInstallationIndex;
	}

	@Override
	protected URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Each call builds a fresh helper, so the installation lookup and the app configuration
		// load are repeated for every URI request.
		String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
		GitHubClientHelper clientHelper = new GitHubClientHelper(gitHubServerUrl, repositoryName,
				gitHubInstallationIndex);

		try {
			// Configuration problems arrive as ProjectConfigurationException through the
			// constructor reference.
			return clientHelper.getRepositoryUrl(serverOptionIndex, accessTokenIndex,
					ProjectConfigurationException::new);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryId) throws ProjectConfigurationException {
		// An app configured to skip the check accepts any user.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, getInstallation(),
				RepositoryId.createFromId(repositoryId), username);
	}

	@Override
	protected String init(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		try {
			// The owner is the part before the slash of an "owner/name" id.
			String owner = RepositoryId.createFromId(repositoryName).getOwner();

			String gitHubServerUrl = connectorConfiguration.getOptionValue("GitHub Server URL");
			// This may synchronise the whole index if it holds no owners, and it also comes back
			// empty on storage errors.
			OptionalLong appId = GitHubClientHelper.getAppIdFromOrganisationOrUser(owner, gitHubServerUrl,
					gitHubInstallationIndex, serverOptionIndex, accessTokenIndex);
			if (appId.isEmpty()) {
				throw new RepositoryException(
						"No installation found for organization or user " + owner + ". Maybe you need to install the GitHub App first.");
			}
			applicationDescription = GitHubUtils.loadConfiguredApplication("" + appId.getAsLong(), gitHubServerUrl,
					serverOptionIndex, ProjectConfigurationException::new);

			GithubMachineManClient githubClient = new GithubMachineManClient(applicationDescription,
					accessTokenIndex);
			// The installation is looked up again with this app's client. If the owner is still
			// missing, that lookup may synchronise from this app alone.
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(owner, githubClient,
					gitHubInstallationIndex);
			if (installationId == null) {
				throw new RepositoryException(
						"Failed to initialize GitHub data retriever. Could not find GitHub installation for user "
								+ owner + ".");
			}
			return githubClient.getInstallationToken(installationId);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// The fixed user name x-access-token is paired with the installation value as the
		// password, which is how GitHub takes app installation tokens for git over HTTPS.
		return new Pair<>("x-access-token", getInstallation());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) {
		// Uses the same user name and secret as above, with the repository URI.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(),
				"x-access-token", getInstallation());
	}
}
