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
 * Retrieves branches and files from a Git repository using a dynamically generated git access token using the app
 * installation of a Git provider like GitHub.
 *
 * @param <Installation> The type of the installation object for the Git provider used by the connector.
 */
public abstract class AppBasedGitRepositoryDataRetriever<Installation> implements IBranchRetriever, IFilesRetriever {

	/**
	 * Shared by subclasses for server-wide options such as those passed on when files are
	 * retrieved.
	 */
	protected final ServerOptionIndex serverOptionIndex;
	protected final AccessTokenIndex accessTokenIndex;
	/**
	 * Overwritten on every fetch, so it always reflects the repository named by the most recent
	 * call; instances are not meant to serve two repositories at once.
	 */
	private Installation installation;
	/**
	 * Set only by initializeAndCheckAccessRights, and null until the first fetch has run it.
	 */
	private URI repositoryUri;

	protected AppBasedGitRepositoryDataRetriever(ServerOptionIndex serverOptionIndex,
												 AccessTokenIndex accessTokenIndex) {
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Must run first: it sets repositoryUri, which is still null or stale from an earlier call
		// without it.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);
		Pair<String, String> usernameAndPassword = getConnectorUsernameAndPassword();
		return GitBranchRetriever.getGitBranches(repositoryUri, usernameAndPassword.getFirst(),
				usernameAndPassword.getSecond());
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, String projectId)
			throws RepositoryException, ProjectConfigurationException {
		// Same precondition as for branches; repositoryUri and the installation are set here
		// before they are read.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);
		return GitPreviewUtils.retrieveFilesFromGit(repositoryUri, connectorConfiguration, projectId,
				serverOptionIndex, createExternalCredentials(repositoryUri));
	}

	/** Returns the Git provider installation object of the last initialized repository. */
	protected Installation getInstallation() {
		return installation;
	}

	private void initializeAndCheckAccessRights(boolean projectExists, String username,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);
		// The installation is resolved before the collaborator check so that subclasses can use it
		// there and in getRepositoryUri.
		installation = init(repositoryName);
		// The collaborator check applies only while a project is being created; for existing
		// projects it is skipped.
		if (!projectExists) {
			checkUserIsCollaborator(username, repositoryName);
		}
		// The URI is computed last, so a failed access check leaves the previous URI in place.
		repositoryUri = getRepositoryUri(repositoryName);
	}

	/** Initializes the app based repository retriever with the given repository name */
	protected abstract Installation init(String repositoryName)
			throws RepositoryException, ProjectConfigurationException;

	/**
	 * Checks if the user is a collaborator of the given repositoryName, i.e. whether accessing the branches and
	 * files is allowed for the user.
	 */
	protected abstract void checkUserIsCollaborator(String username, String repositoryName)
			throws ProjectConfigurationException, RepositoryException;

	/** Returns the fully qualified uri to the given repository name */
	protected abstract URI getRepositoryUri(String repositoryName)
			throws ProjectConfigurationException, RepositoryException;

	/** Returns a combination of username and password to be used for the fetching of the branches */
	protected abstract Pair<String, String> getConnectorUsernameAndPassword()
			throws RepositoryException;

	/** Creates and returns an {@link ExternalCredentials} instance for the given repository URI */
	protected abstract ExternalCredentials createExternalCredentials(URI repositoryUri)
			throws RepositoryException;

}
