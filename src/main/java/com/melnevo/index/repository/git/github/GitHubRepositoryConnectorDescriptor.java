/*
 * Configures a project's GitHub repository connector, which authenticates as an installed GitHub
 * app. init parses the configured "owner/name" repository, loads the configured app from the
 * server options and finds the app's installation for the owner. It then resolves the clone URL,
 * creates an installation token and validates the user and the server version. A failure at any
 * step aborts configuration with ProjectConfigurationException. The clone URL and the server URL
 * become block parameters of the generated triggers, and the remaining overrides name the
 * GitHub-specific content updater, change retriever, pull request synchronizer and annotation
 * trigger.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";

	static final String CONTEXT_IDENTIFIER_DEFAULT = "melnevo";

	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description =
			"The context identifier used for uploading the status to GitHub. "
					+ "This defaults to 'melnevo', but can be changed if multiple projects should vote "
					+ "for the same GitHub repository.",
			visibility = EConfigVisibility.EXPERT)
	private String contextIdentifier;

	/** The URL of the GitHub server of the configured GitHub app (set by init). */
	private String gitHubServerUrl;

	public GitHubRepositoryConnectorDescriptor() {
		// The connector type passed to the base selects the GitHub variant.
		super(ERepositoryConnector.GITHUB);
	}

	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// createFromId returns null for an empty name or one without a slash; for example
		// "org/repo" gives owner "org" and name "repo", while "repo" alone is rejected below.
		RepositoryId repositoryId = RepositoryId.createFromId(repositoryName);
		if (repositoryId == null) {
			throw new ProjectConfigurationException(
					"Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}
		// The owner decides which app installation is used for every later call.
		String organizationOrUser = repositoryId.getOwner();

		try {
			// Errors while loading the app configuration are raised through the
			// ProjectConfigurationException constructor passed in.
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class), ProjectConfigurationException::new);
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);
			// The server URL is stored before the installation lookup, so it is already set if
			// configuration fails later.
			gitHubServerUrl = applicationDescription.serverUrl;
			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem.openGlobalIndex(
					GitHubInstallationIndex.class);
			// A null result means the app has no known installation for this owner.
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client,
					githubInstallationIndex);
			if (installationId == null) {
				throw new ProjectConfigurationException("No installation found for organization or user "
						+ organizationOrUser + ". Maybe you need to install the GitHub App first.");
			}
			prepareRepositoryInfoAndValidateUser(context, applicationDescription, client, repositoryId, installationId);
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void prepareRepositoryInfoAndValidateUser(ConfigurationInitializationContext context,
													  GitHubApplicationDescription applicationDescription, GithubMachineManClient client,
													  RepositoryId repositoryId, Long installationId)
			throws ProjectConfigurationException, ServiceCallException, StorageException {
		/* find base repository url from installation */
		InstallationRepository repository = client.getInstallationRepositories(installationId)
				.getRepositoryByName(repositoryId.getName()).orElseThrow(() -> new ProjectConfigurationException(
						"Repository " + repositoryId + " not found. This either does not exist or the installation is not allowed to access the repository."));
		// The repository is looked up only by name among the installation's repositories, because
		// the owner is already fixed by the installation.
		this.url = repository.getCloneUrl();

		/* create installation token for the actual project */
		this.username = "x-access-token";
		// The installation token becomes the password, paired with the username "x-access-token"
		// that GitHub expects for app tokens.
		this.password = client.getInstallationToken(installationId);
		this.accountIdentifier = new AccountCredentials("unused-dummy");

		// Both checks run after the token is created, because each authenticates with it.
		AppBasedGithubConnectorValidationUtils
				.checkUserIsCollaborator(applicationDescription, password, repositoryId, context);
		AppBasedGithubConnectorValidationUtils
				.checkServerVersion(applicationDescription, password, GitRepositoryManagementConnectorDescriptorBase::isOutdatedServerVersion);
	}

	@Override
	protected String getOverlapCriteria() {
		// Appends a line such as "contextIdentifier: melnevo" to the base criteria, so the
		// identifier becomes part of what is compared for overlap.
		return super.getOverlapCriteria() + "\n" + "contextIdentifier: " + contextIdentifier;
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger, proxy);

		// The "repository-path" name matches the @StepParameter field of
		// GitHubRepositoryConnector, which receives the clone URL this way.
		trigger.addBlockParameter("repository-path", url);
		// The GitHub client helper of the connector looks up the app installation on this server.
		trigger.addBlockParameter("github-url", gitHubServerUrl);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder triggerBuilder) {
		super.setPullRequestSynchronizerParameters(triggerBuilder);
		// The synchronizer's client helper also needs the server URL in order to reach the app
		// installation.
		triggerBuilder.addBlockParameter("github-url", gitHubServerUrl);
	}

	/** Returns the URL of the GitHub server of the configured GitHub app. */
	public String getGitHubServerUrl() {
		return gitHubServerUrl;
	}

	@Override
	protected String getContentUpdaterBlockName() {
		// Blocks are referenced by fully qualified class name.
		return GitHubContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return GitHubMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}
}
