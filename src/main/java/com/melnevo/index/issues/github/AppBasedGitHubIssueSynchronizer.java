/*
 * Runtime side of the app-based GitHub issue connector. init loads the GitHub application from the
 * server options and finds the installation for the owner in the "repository-name" step parameter.
 * It fetches an installation token and builds a client against the application's server URL. The
 * inherited issue retrieval then uses that client together with the owner and name split from the
 * same parameter.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import jakarta.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * The GitHub issue synchronizer as github app.
 */
public class AppBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private AccessTokenIndex accessTokenIndex;

	/**
	 * Filled from the "repository-name" block parameter that
	 * AppBasedGitHubIssueConnectorDescriptor adds, in "owner/name" form.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	@Override
	protected void initialize() throws RepositoryException, BugTrackerException {
		// Initialization does no more than init, so both entry points set up the client the same
		// way.
		this.init();
	}

	@Override
	protected void init() throws BugTrackerException {
		String errorMessage = "Failed to initialize GitHub issue tracker.";
		String hostname;

		try {
			// Get GitHub application
			GitHubApplicationDescription applicationDescription = GitHubUtils
					.loadConfiguredApplication(optionIndex, InternalServerErrorException::new);
			// A missing application is reported as a BugTrackerException carrying the shared error
			// message.
			if (applicationDescription == null) {
				throw new BugTrackerException(errorMessage + " GitHub application could not be loaded.");
			}

			// Get installation for the repository
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			String owner = RepositoryId.createFromId(repositoryName).getOwner();
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(owner, client,
					installationIndex);
			if (installationId == null) {
				throw new BugTrackerException(errorMessage + " Could not find GitHub installation for user " + owner + ".");
			}
			// The token goes into the inherited password field and is sent as the password with
			// the user name "x-access-token".
			this.password = client.getInstallationToken(installationId);

			// The host comes from the application description, not from a repository URL as in the
			// credential-based synchronizer.
			hostname = applicationDescription.serverUrl;
		} catch (ServiceCallException | StorageException e) {
			throw new BugTrackerException(errorMessage, e);
		}

		gitHubClient = GitHubUtils.createClient("x-access-token", this.password, hostname);

		// Registers the standard issue fields only after the client exists, so a failed setup
		// registers nothing.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected String getRepositoryUser() {
		return RepositoryId.createFromId(repositoryName).getOwner();
	}

	@Override
	protected String getRepositoryName() {
		return RepositoryId.createFromId(repositoryName).getName();
	}

}
