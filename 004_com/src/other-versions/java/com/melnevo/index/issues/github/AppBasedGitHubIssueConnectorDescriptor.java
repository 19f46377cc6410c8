/*
 * Configures a GitHub issue connector that signs in as an installed GitHub App instead of with
 * user credentials. init resolves the app and its installation for the owner part of
 * repositoryName, looks up the repository's web URL and fetches an installation token, storing
 * both in fields. validate reads those two fields, so init is expected to run before it. Trigger
 * configuration hands the repository name and server URL to AppBasedGitHubIssueSynchronizer, which
 * repeats the app and token lookup on its own at run time.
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

import java.util.OptionalLong;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.GitHubRepositoryConnectorUrl;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/** Descriptor class for the GitHub Issue Connector based on GitHub apps. */
public class AppBasedGitHubIssueConnectorDescriptor extends GitHubIssueConnectorDescriptorBase {

	/** The URL for GitHub server to which we connect */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/** The name of the related repository, i.e {repo_owner_login}/{repo_name}. */
	@ConfigExposed(name = "Repository name", description = "The name of the repository, e.g. 'my-org/my-repo'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/** The URL to the related GitHub Repository */
	private String repositoryUrl;

	/**
	 * The installation access token that can be used to communicate with the GitHub
	 * API.
	 */
	private String installationToken;

	/**
	 * The account and project options are hidden because the repository comes from repositoryName
	 * and prepareIssueConnectorForValidation fills accountIdentifier itself.
	 */
	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);

		hideOption("Account");
		hideOption("Projects");
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AppBasedGitHubIssueSynchronizer.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Only the timestamp and the two issue ID patterns are checked locally; the connection
		// check below depends on state set by init.
		ConnectorUtils.validateTimestamp(changedSince);
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern, "Issue ID pattern in commit messages");
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern, "Issue ID pattern in branch names");

		// With an installation token, GitHub expects the fixed user name "x-access-token"; the
		// synchronizer builds its client with the same literal.
		validateAccountDetails(repositoryUrl, "x-access-token", installationToken);
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// These keys must match the @StepParameter names in AppBasedGitHubIssueSynchronizer, or
		// the synchronizer gets no value for those fields.
		issueTrackerTriggerBuilder.addBlockParameter("repository-name", repositoryName);
		issueTrackerTriggerBuilder.addBlockParameter("githubServerUrl", gitHubServerUrl.url());
	}

	/**
	 * Opens the global access token index, wrapping storage failures as configuration errors, then
	 * resolves app, repository URL and token before checking the current user against the
	 * repository.
	 */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		SchemaAwareStorageSystem globalStorageSystem;
		AccessTokenIndex accessTokenIndex;
		try {
			globalStorageSystem = context.getGlobalStorageSystem();
			accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		GitHubApplicationDescription applicationDescription = prepareIssueConnectorForValidation(accessTokenIndex, globalStorageSystem);
		// This runs after prepareIssueConnectorForValidation because it needs the installation
		// token that call stores.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, installationToken,
				RepositoryId.createFromId(repositoryName), context);
	}

	private GitHubApplicationDescription prepareIssueConnectorForValidation(AccessTokenIndex accessTokenIndex,
																	   SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The id is split at the slash, so "my-org/my-repo" gives owner "my-org", which selects
		// the installation, and name "my-repo", which is looked up below.
		RepositoryId repositoryId = RepositoryId.createFromId(repositoryName);
		String organizationOrUser = repositoryId.getOwner();
		try {
			// Maybe refactor to an extra, injectable class in GitHubClientHelper
			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class);
			ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
			// An empty result means no app is known for this owner on this server, so
			// configuration stops with an explanation rather than continuing.
			OptionalLong appId = GitHubClientHelper.getAppIdFromOrganisationOrUser(organizationOrUser, gitHubServerUrl.url(),
					githubInstallationIndex, optionIndex, accessTokenIndex);
			if (appId.isEmpty()) {
				throw new ProjectConfigurationException(
						"No installation found for organization or user " + organizationOrUser + ". " +
								"Maybe you need to install the GitHub App first."
				);
			}
			// The numeric app ID is turned into a string by concatenation, and the exception
			// factory makes load failures surface as configuration errors.
			GitHubApplicationDescription applicationDescription =
					GitHubUtils.loadConfiguredApplication("" + appId.getAsLong(), gitHubServerUrl.url(), globalStorageSystem.openGlobalIndex(ServerOptionIndex.class), ProjectConfigurationException::new);

			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client, githubInstallationIndex);

			// The repository is searched only among those the installation can access, so a
			// repository that exists but is not granted fails the same way as one that does not
			// exist.
			InstallationRepository repository = client.getInstallationRepositories(installationId)
					.getRepositoryByName(repositoryId.getName())
					.orElseThrow(() -> new ProjectConfigurationException("Repository " + repositoryName + " not found. " +
							"This either does not exist or the installation is not allowed to access the repository."));
			// Kept for validate, which checks account details against this URL.
			repositoryUrl = repository.getHtmlUrl();

			// this is not used for a password auth scheme, but we need it for the rest of the code to fill it up
			accountIdentifier = new AccountCredentials("unused-dummy");

			// Kept both for validate and for the collaborator check in init.
			installationToken = client.getInstallationToken(installationId);

			return applicationDescription;

		} catch (StorageException | ServiceCallException e) {
			// Storage and service call failures from any step above all surface as one
			// configuration exception.
			throw new ProjectConfigurationException(e);
		}
	}
}
