package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.github.services.GitHubMetaInfoService;

import java.io.IOException;
import java.util.function.BiFunction;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.lib.commons.version.Version;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/**
 * Utility methods that are needed in the GitHub connector init pipeline before the project is formally created. Due
 * that, these checks need to be executed with a temporary token for the GitHub connector, as no properly established
 * project exists at this early stage that can be used.
 */
public class AppBasedGithubConnectorValidationUtils {
	/**
	 * Ensures that the user associated with the token is part of the collaborators of the specified repository.
	 */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
											   String password, RepositoryId repositoryId, ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// The collaborator check runs only when a project is being created and the application
		// does not opt out; other initialization reasons pass without any call to GitHub.
		if (context.getReason() == ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION
				&& !applicationDescription.skipCollaboratorCheck) {
			// A username is required to ask GitHub about collaborators, so its absence fails the
			// whole creation instead of skipping the check.
			if (context.getUsername().isEmpty()) {
				// this should never happen in practice
				throw new ProjectConfigurationException("May not create GitHub connector from a context without username!");
			}
			checkUserIsCollaborator(applicationDescription, password, repositoryId,
					context.getUsername().get());
		}
	}

	/**
	 * Ensures that the user associated with the token is part of the collaborators of the specified repository.
	 */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription, String password,
											   RepositoryId repositoryId, String username) throws ProjectConfigurationException {
		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription, ProjectConfigurationException::new);
		// The given password is used as the OAuth2 token, so the membership question is asked with
		// that token's rights.
		client.setOAuth2Token(password);
		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			if (!collaboratorService.isCollaborator(repositoryId, username)) {
				// A user who is not a collaborator is rejected outright, which keeps project
				// creation limited to people with repository access.
				throw new ProjectConfigurationException("Your user " + username + " is not a collaborator for repository "
						+ repositoryId + " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			// Network or API errors are turned into a configuration failure, so creation stops
			// rather than going ahead unchecked.
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether the version of the targeted GitHub is equal or above the minimum required GitHub version.
	 *
	 * @param isOutdated receives the minimum required version of GitHub and the currently used version and returns true
	 *                   iff the current version is outdated. This dynamic behavior is required to provide proper
	 *                   integration testing independent from actual version number used.
	 */
	public static void checkServerVersion(GitHubApplicationDescription applicationDescription, String password,
										  BiFunction<Version, String, Boolean> isOutdated) throws ProjectConfigurationException {
		// Public GitHub is taken to be current, so only Enterprise instances are queried for their
		// version.
		if (applicationDescription.isPublicGitHub()) {
			return;
		}
		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription,
				ProjectConfigurationException::new);
		client.setOAuth2Token(password);
		try {
			// Kept in step with the 2.14.0 named in the error message below; change both together.
			Version minimumVersion = new Version(2, 14);
			String version = new GitHubMetaInfoService(client).getMetaInfoForEnterpriseInstance().getInstalledVersion();
			// The comparison is delegated to the caller, so version string parsing rules live
			// outside this method.
			if (isOutdated.apply(minimumVersion, version)) {
				throw new ProjectConfigurationException(
						"Minimum required GitHub Enterprise version is 2.14.0. Please update your server from version "
								+ version + " to be able to use this connector.");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException("Determining GitHub's instance version failed: " + e.getMessage(), e);
		}
	}
}
