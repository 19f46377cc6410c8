/*
 * Picks and builds the revision resolver for a connector configuration, matching the connector
 * type by its readable name. Git-based connector types are tried first and always get a
 * GitRevisionResolver, whose repository name or path suffix and credentials depend on the type.
 * GitHub credentials come from the configured GitHub App installation rather than a stored
 * account. Types outside the Git group fall through to the SVN and TFS branch, which uses
 * credentials looked up from the "Account" option. Types matched by neither give an empty result
 * with a warning, and GitHub setup failures surface as StorageException.
 */
package com.melnevo.index.repository;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.svn.SVNRevisionResolver;
import com.melnevo.index.repository.tfs.TfsRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Factory to get correct implementation of {@link IRevisionResolver}.
 *
 * To support a new source control system, a new switch case must
 * construct and return an instance of your {@link IRevisionResolver}
 * implementation.
 */
public class RevisionResolverFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns a {@link IRevisionResolver} instance for a certain {@link
	 * ConnectorConfiguration}.
	 *
	 * @param serviceInfo             Contains information about Melnevo and the
	 *                                underlying repositories.
	 * @param connectorConfiguration  The configuration for the connector.
	 * @param project                 The {@link InternalProjectId}
	 *                                of the current project.
	 * @return The correct implementation of the {@link IRevisionResolver} interface for the supplied repository type.
	 */
	public static Optional<IRevisionResolver> getRevisionResolver(IMelnevoServiceInfo serviceInfo,
			ConnectorConfiguration connectorConfiguration, InternalProjectId project) throws StorageException {
		String connectorType = connectorConfiguration.getType();
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		// An unrecognised type name ends here, before any global index is opened, so callers get
		// an empty Optional rather than an exception.
		if (repositoryConnector == null) {
			LOGGER.warn("No RevisionResolver that supports: " + connectorType + " yet.");
			return Optional.empty();
		}

		// A null result means the type is not one of the Git-based connectors handled there; every
		// Git-based type gets a resolver back.
		IRevisionResolver revisionResolver = getGitBasedRevisionResolver(serviceInfo, connectorConfiguration,
				repositoryConnector, project);
		if (revisionResolver != null) {
			return Optional.of(revisionResolver);
		}

		// Credentials for the non-Git branch come from the global external credentials index,
		// keyed by the account identifier in the connector's "Account" option.
		SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class);
		String accountIdentifier = connectorConfiguration.getOptionValue("Account");
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(accountIdentifier);

		// Only SVN and TFS yield a resolver here; other types log a warning and return null, which
		// becomes an empty Optional below.
		revisionResolver = getRevisionResolverForNonGitConnectors(connectorConfiguration, repositoryConnector,
				credentials);
		if(revisionResolver != null){
			return Optional.of(revisionResolver);
		}

		return Optional.empty();
	}

	private static IRevisionResolver getRevisionResolverForNonGitConnectors(ConnectorConfiguration connectorConfiguration,
													ERepositoryConnector repositoryConnector,
													ExternalCredentials credentials) {
		// Path suffix and the branch analysis flag are read for every case; parseBoolean gives
		// false for a missing value or any text other than "true" ignoring case, so branch
		// analysis stays off by default.
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		String branchAnalysisAsText = connectorConfiguration.getOptionValue("Enable branch analysis");
		boolean enableBranchAnalysis = Boolean.parseBoolean(branchAnalysisAsText);
		switch (repositoryConnector) {
			case SVN:
				String branchesDirectory = connectorConfiguration
						.getOptionValue("Branches directory");
				return new SVNRevisionResolver(credentials, enableBranchAnalysis, branchesDirectory, pathSuffix);
			case TFS:
				String branchLookupPaths = connectorConfiguration
						.getOptionValue("Branch lookup paths");
				return new TfsRevisionResolver(credentials, enableBranchAnalysis, pathSuffix,
						branchLookupPaths, connectorConfiguration.getOptionValue("Default branch name"));
		}
		// Reached for every type other than SVN and TFS; the caller turns the null into an empty
		// Optional.
		LOGGER.warn("No RevisionResolver that supports: " + repositoryConnector + " yet.");
		return null;
	}

	private static GitRevisionResolver getGitBasedRevisionResolver(IMelnevoServiceInfo serviceInfo,
																   ConnectorConfiguration connectorConfiguration,
																   ERepositoryConnector repositoryConnector,
																   InternalProjectId project) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		// Stays null for every type except GitHub, which tells the code below whether the account
		// lookup is still needed.
		ExternalCredentials credentials = null;
		String repositoryNameOrPathSuffix;
		// Each Git-based type takes its repository name or path suffix from different options.
		switch (repositoryConnector) {
			case GIT:
				repositoryNameOrPathSuffix = connectorConfiguration
						.getOptionValue("Path suffix");
				break;
			case GERRIT:
				// Gerrit joins the project name and the path suffix, e.g. project "core" with
				// suffix "lib" gives "core/lib".
				repositoryNameOrPathSuffix = connectorConfiguration
						.getOptionValue("Project Name") + "/" + connectorConfiguration
						.getOptionValue("Path suffix");
				break;
			case BITBUCKET:
			case BITBUCKET_SERVER:
			case GITLAB:
			case AZURE_DEVOPS_GIT:
				repositoryNameOrPathSuffix = connectorConfiguration
						.getOptionValue("Repository name");
				break;
			case GITHUB:
				credentials = getExternalCredentialsForGithubConnector(connectorConfiguration,
						globalStorageSystem);
				// GitHub passes an empty string here; its clone URL travels in the credentials
				// built from the installation instead.
				repositoryNameOrPathSuffix = "";
				break;
		default:
			// Non-Git types return null so the caller can try the SVN and TFS branch.
			return null;
		}

		// The GitHub branch either returns credentials or throws, so only the other Git-based
		// types reach this account lookup.
		if (credentials == null) {
			ExternalCredentialsIndex credentialsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCredentialsIndex.class);
			String accountIdentifier = connectorConfiguration.getOptionValue("Account");
			credentials = credentialsIndex.getExternalCredentials(accountIdentifier);
		}

		return new GitRevisionResolver(serviceInfo, connectorConfiguration,
				repositoryNameOrPathSuffix, project, credentials);
	}

	/**
	 * Builds credentials from the GitHub App installation that covers the configured repository.
	 * It loads the configured app, splits the "Repository name" option into owner and repository,
	 * and finds the owner's installation. It then checks that the installation can see the
	 * repository and fetches an installation token.
	 */
	private static ExternalCredentials getExternalCredentialsForGithubConnector(ConnectorConfiguration connectorConfiguration, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		try{
			ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
			GitHubApplicationDescription applicationDescription =
					GitHubUtils.loadConfiguredApplication(optionIndex, ProjectConfigurationException::new);

			AccessTokenIndex accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class);
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

			String organizationAndRepositoryName =
					connectorConfiguration.getOptionValue("Repository name");
			Pair<String, String> parts =
					GitHubClientHelper.splitRepositoryName(organizationAndRepositoryName, ProjectConfigurationException::new);
			String organizationOrUser = parts.getFirst();
			String repositoryName = parts.getSecond();

			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class);
			Long installationId =
					GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client, githubInstallationIndex);
			// A null id means the app has no installation for that owner; it becomes a
			// configuration error that tells the user to install the app.
			if (installationId == null) {
				throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser + ". Maybe you need to install the GitHub App first.");
			}

			// The repository must be among those the installation can access; a missing one is
			// reported as either not existing or not accessible.
			InstallationRepository repository =
					client.getInstallationRepositories(installationId)
							.getRepositoryByName(repositoryName)
							.orElseThrow(() -> new ProjectConfigurationException("Repository " + repositoryName + " not found. " +
									"This either does not exist or the installation is not allowed to access the repository."));

			String installationToken = client.getInstallationToken(installationId);

			// The credentials combine the repository's clone URL, the fixed name x-access-token
			// and the installation token just fetched.
			return new ExternalCredentials("dummy",
					repository.getCloneUrl(),
					"x-access-token", installationToken);
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Configuration and service call failures are wrapped so callers only need to handle
			// StorageException.
			throw new StorageException(e);
		}
	}
}
