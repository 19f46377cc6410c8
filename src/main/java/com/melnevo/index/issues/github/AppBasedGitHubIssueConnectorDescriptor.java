/*
 * Configures a GitHub issue connector that authenticates through an installed GitHub application
 * rather than a user's credentials. init loads the configured application from the server options,
 * finds the installation for the owner part of repositoryName, and looks up the repository in that
 * installation. It stores the repository's web URL and an installation token in fields, then
 * checks that the user is a collaborator. validate relies on those fields, so init must run first;
 * before that, the URL and token are null. configureAdditionalParameters passes the repository
 * name on to AppBasedGitHubIssueSynchronizer.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Issue connector descriptor for GitHub repositories with Melnevo GitHub app.
 */
public class AppBasedGitHubIssueConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	/**
	 * Expected as "owner/name". RepositoryId.createFromId splits it, so
	 * "example-org/example-repository" yields owner "example-org", which selects the installation,
	 * and name "example-repository", which selects the repository inside it.
	 */
	@ConfigExposed(name = "Repository name", description = "The name of the repository, e.g. 'example-org/example-repository'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/**
	 * Set only in prepareIssueConnectorForValidation from the repository's HTML URL, and later
	 * used by validate as the URL to probe.
	 */
	private String repositoryUrl;

	/**
	 * Token for the installation that covers the repository's owner; validate sends it as the
	 * password.
	 */
	private String installationToken;

	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);
		// Account and Projects are not offered for this connector; the account identifier is
		// assigned in code during init instead.
		hideOption("Account");
		hideOption("Projects");
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase> getIssueSynchronizerClass() {
		return AppBasedGitHubIssueSynchronizer.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		ConnectorUtils.validateTimestamp(changedSince);
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInCommitPattern,
				"Issue ID pattern in commit messages");
		ConnectorUtils.validateCapturingGroupInRexegPattern(crIssueInBranchPattern, "Issue ID pattern in branch names");

		// GitHub accepts an installation token with the user name "x-access-token". The check
		// pages the repository's issues, so it fails when the token cannot read them.
		this.validateAccountDetails(repositoryUrl, "x-access-token", installationToken);
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);

		// The key must match the @StepParameter name in AppBasedGitHubIssueSynchronizer, or the
		// synchronizer receives no repository name.
		triggerBuilder.addBlockParameter("repository-name", repositoryName);
	}

	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem;
		AccessTokenIndex accessTokenIndex;
		try {
			globalStorageSystem = context.getGlobalStorageSystem();
			accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
		} catch (StorageException e) {
			// Storage failures are wrapped so that callers of init see only
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}

		GitHubApplicationDescription applicationDescription = this.prepareIssueConnectorForValidation(accessTokenIndex,
				globalStorageSystem);
		// This runs after prepareIssueConnectorForValidation because it needs the installation
		// token that call stores.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription,
				installationToken, RepositoryId.createFromId(repositoryName), context);
	}

	private GitHubApplicationDescription prepareIssueConnectorForValidation(AccessTokenIndex accessTokenIndex,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {

		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class), ProjectConfigurationException::new);
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem
					.openGlobalIndex(GitHubInstallationIndex.class);
			RepositoryId repositoryId = RepositoryId.createFromId(this.repositoryName);
			String organizationOrUser = repositoryId.getOwner();
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client,
					githubInstallationIndex);
			// A null ID means the repository owner has no installation of the application.
			if (installationId == null) {
				throw new ProjectConfigurationException("No installation found for organization or user "
						+ organizationOrUser + ". Maybe you need to install the GitHub App first.");
			}
			// The repository must be among those the installation can access; otherwise
			// configuration stops with an explanatory message.
			InstallationRepository repository = client.getInstallationRepositories(installationId)
					.getRepositoryByName(repositoryId.getName()).orElseThrow(
							() -> new ProjectConfigurationException("Repository " + this.repositoryName + " not found. "
									+ "This either does not exist or the installation is not allowed to access the repository."));
			this.repositoryUrl = repository.getHtmlUrl();
			this.accountIdentifier = new AccountCredentials("unused-dummy");
			this.installationToken = client.getInstallationToken(installationId);
			return applicationDescription;

		} catch (StorageException | ServiceCallException e) {
			// Storage and GitHub service failures are reported to the caller in the same way.
			throw new ProjectConfigurationException(e);
		}
	}

}
