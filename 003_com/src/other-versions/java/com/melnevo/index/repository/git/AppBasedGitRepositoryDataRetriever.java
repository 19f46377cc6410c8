package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.IFilesRetriever;

import java.net.URI;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Abstract class to serve file preview and branch autocomplete features for any Git App.
 */
public abstract class AppBasedGitRepositoryDataRetriever<Installation> implements IBranchRetriever, IFilesRetriever {

	/** The server options index. */
	protected final ServerOptionIndex serverOptionIndex;

	/** The index used for the access token cache. */
	protected final AccessTokenIndex accessTokenIndex;

	/** The metadata for the installation. */
	private Installation installation;

	/** The URI of the repository. */
	private URI repositoryUri;

	/** Constructor. */
	protected AppBasedGitRepositoryDataRetriever(ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex) {
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Every call re-runs init and overwrites the installation and repository URI fields, so
		// one instance shared between concurrent requests can mix up state from different
		// repositories.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);

		// Runs after initialization, because subclasses may need the installation that init just
		// stored to derive these credentials.
		Pair<String, String> usernameAndPassword = getConnectorUsernameAndPassword();
		return GitBranchRetriever.getGitBranches(repositoryUri, usernameAndPassword.getFirst(),
				usernameAndPassword.getSecond());
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The collaborator check is skipped for existing projects, so previews of an existing
		// project rely on the access rules that applied when it was created.
		initializeAndCheckAccessRights(projectMetaInfo.projectExists(), username, connectorConfiguration);

		return GitPreviewUtils.retrieveFilesFromGit(repositoryUri, connectorConfiguration, projectMetaInfo.getProjectId(),
				serverOptionIndex, createExternalCredentials(repositoryUri));
	}

	/**
	 * @return The Installation for this project. The concrete installation class depends on the type of Git app.
	 */
	protected Installation getInstallation() {
		// Null until fetchBranches or fetchFiles has run initializeAndCheckAccessRights on this
		// instance.
		return installation;
	}

	private void initializeAndCheckAccessRights(boolean projectExists, String username,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		// The repository name is derived once and passed to init, the collaborator check and URI
		// creation, so all three refer to the same repository.
		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);

		/*
		 * Initialize the connection to the given organization/installation.
		 */
		this.installation = init(repositoryName);

		/* If project did not exist before, perform check for collaboration access */
		if (!projectExists) {
			// Runs before the repository URI is set, so a failing check leaves repositoryUri at
			// its value from any earlier call.
			this.checkUserIsCollaborator(username, repositoryName);
		}

		/* initialize the repository URI */
		this.repositoryUri = getRepositoryUri(repositoryName);
	}

	/**
	 * Initialize GitService instance and return the metadata of the app installation associated with the Git
	 * organization/user provided through the configuration.
	 */
	protected abstract Installation init(String repositoryName)
			throws RepositoryException, ProjectConfigurationException;

	/**
	 * Checks whether the given user is a collaborator of the Git project specified by the given configuration.
	 */
	protected abstract void checkUserIsCollaborator(String username, String repositoryName)
			throws ProjectConfigurationException, RepositoryException;

	/**
	 * @return the repository URI for the given configuration
	 */
	protected abstract URI getRepositoryUri(String repositoryName)
			throws ProjectConfigurationException, RepositoryException;

	/**
	 * @return the username and password for the connection.
	 */
	protected abstract Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException;

	/**
	 * @return credentials for access to Git repository data
	 */
	protected abstract ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException;

}
