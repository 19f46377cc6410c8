/*
 * Resolves what is needed to reach one GitHub repository through a GitHub App installation, and
 * runs checks while such a repository is set up. The constructor loads the configured application
 * description from the server options. init looks up the installation for the repository owner and
 * returns that installation's access token. getInstallation() supplies the password for Git
 * access, which pairs it with the fixed username "x-access-token", and the token for the
 * collaborator check. Storage and service-call failures are rethrown as RepositoryException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;

import java.net.URI;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Retrieves data that is needed to connect to a single GitHub repository. Can also be used to do these queries during
 * repository setup.
 */
public class GitHubDataRetriever extends AppBasedGitRepositoryDataRetriever<String> {

	/**
	 * Used to find the owner's installation in init and to resolve the repository URL.
	 */
	private final GitHubInstallationIndex gitHubInstallationIndex;
	/**
	 * Loaded once in the constructor; its skipCollaboratorCheck flag turns the collaborator check
	 * off.
	 */
	private final GitHubApplicationDescription applicationDescription;

	public GitHubDataRetriever(GitHubInstallationIndex gitHubInstallationIndex,
							   AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException, StorageException {
		super(serverOptionIndex, accessTokenIndex);
		this.gitHubInstallationIndex = gitHubInstallationIndex;
		// If the application configuration cannot be loaded, the constructor fails with a
		// ProjectConfigurationException.
		this.applicationDescription = GitHubUtils.loadConfiguredApplication(serverOptionIndex,
				ProjectConfigurationException::new);
	}

	@Override
	protected URI getRepositoryUri(String repositoryName) throws ProjectConfigurationException, RepositoryException {
		// A new helper is built on every call; nothing is cached between lookups.
		GitHubClientHelper clientHelper = new GitHubClientHelper(repositoryName, gitHubInstallationIndex);
		try {
			return clientHelper.getRepositoryUrl(serverOptionIndex, accessTokenIndex, ProjectConfigurationException::new);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void checkUserIsCollaborator(String username, String repositoryId)
			throws ProjectConfigurationException {
		// With the flag set, no GitHub call is made and every user passes.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		// The id is parsed in "owner/name" form. getInstallation() is used as the OAuth2 token,
		// and the call throws ProjectConfigurationException when the user is not a collaborator.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, getInstallation(),
				RepositoryId.createFromId(repositoryId), username);
	}

	@Override
	protected String init(String repositoryName) throws RepositoryException, ProjectConfigurationException {
		try {
			GithubMachineManClient githubClient = new GithubMachineManClient(applicationDescription,
					accessTokenIndex);
			// For example, "acme/widgets" yields the owner "acme", whose installation is looked up
			// next.
			String owner = RepositoryId.createFromId(repositoryName).getOwner();
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(owner, githubClient,
					gitHubInstallationIndex);
			// A null id means no installation was found for the owner, so setup cannot get a
			// token.
			if (installationId == null) {
				throw new RepositoryException("Failed to initialize GitHub data retriever. " + "Could not find GitHub "
						+ "installation for user " + owner + ".");
			}
			return githubClient.getInstallationToken(installationId);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected Pair<String, String> getConnectorUsernameAndPassword() {
		// GitHub accepts installation tokens as a password only with this fixed username.
		return new Pair<>("x-access-token", getInstallation());
	}

	@Override
	protected ExternalCredentials createExternalCredentials(URI repositoryUri) {
		// Reuses the same username and token as getConnectorUsernameAndPassword, keyed by the
		// repository URI string.
		return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(),
				"x-access-token", getInstallation());
	}
}
