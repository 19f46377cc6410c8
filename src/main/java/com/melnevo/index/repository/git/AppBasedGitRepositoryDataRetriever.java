/*
 * Lists the branches and files of a repository reached through an app installation. Both fetch
 * methods first call initializeAndCheckAccessRights. It reads the repository name from the
 * connector configuration, gets the installation from the subclass's init, and checks collaborator
 * rights only when the project does not exist yet. It then resolves the repository URI and stores
 * the results in fields that the rest of the call reads. Branches are then listed with the
 * connector's username and password, and files with credentials the subclass builds.
 */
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
 * Base class for retrieving the branches and files from a Git repository using an app-based authentication.
 */
public abstract class AppBasedGitRepositoryDataRetriever<Installation> implements IBranchRetriever, IFilesRetriever {

	/** Index of the server options. */
	protected final ServerOptionIndex serverOptionIndex;

	/** {@link AccessTokenIndex} of this Tool */
	protected final AccessTokenIndex accessTokenIndex;

	/**
	 * Both fields are overwritten by every fetch call and stay null until the first one.
	 */
	private Installation installation;
	private URI repositoryUri;

	protected AppBasedGitRepositoryDataRetriever(ServerOptionIndex serverOptionIndex,
			AccessTokenIndex accessTokenIndex) {
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// Must run first because it sets the repositoryUri used in the next lines.
		initializeAndCheckAccessRights(projectExists, username, connectorConfiguration);
		Pair<String, String> usernameAndPassword = getConnectorUsernameAndPassword();
		// The first element of the pair is the user name and the second is passed as the
		// installation token.
		return GitBranchRetriever.getGitBranches(repositoryUri, usernameAndPassword.getFirst(),
				usernameAndPassword.getSecond());
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		initializeAndCheckAccessRights(projectMetaInfo.projectExists(), username, connectorConfiguration);
		// Credentials are built by the subclass for the resolved URI rather than taken from the
		// caller's credentials argument.
		return GitPreviewUtils
				.retrieveFilesFromGit(repositoryUri, connectorConfiguration, serverOptionIndex,
						createExternalCredentials(repositoryUri), false);
	}

	protected Installation getInstallation() {
		return installation;
	}

	private void initializeAndCheckAccessRights(boolean projectExists, String username,
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException,
			RepositoryException {
		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryName(connectorConfiguration);
		// The installation is stored before the access check, so if the check throws,
		// repositoryUri keeps its value from the previous call.
		installation = init(repositoryName, connectorConfiguration);
		if (!projectExists) {
			// this is a project admin looking at the preview. We need to verify they
			// have access to the requested repository.
			checkUserIsCollaborator(username, repositoryName);
		}
		repositoryUri = getRepositoryUri(repositoryName, connectorConfiguration);
	}

	protected abstract Installation init(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException;

	protected abstract void checkUserIsCollaborator(String username, String repositoryName)
			throws ProjectConfigurationException, RepositoryException;

	protected abstract URI getRepositoryUri(String repositoryName, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException;

	/**
	 * The pair holds the user name first and the password or token second, matching its use in
	 * fetchBranches.
	 */
	protected abstract Pair<String, String> getConnectorUsernameAndPassword() throws RepositoryException;

	protected abstract ExternalCredentials createExternalCredentials(URI repositoryUri) throws RepositoryException;

}
