/*
 * Lists the file paths of a project's Git repository. It builds the repository URI from the
 * credentials' URI and the connector's "Path suffix" option, then delegates to GitPreviewUtils
 * with Gerrit handling switched off.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IFilesRetriever;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * File retriever for Git repositories.
 */
public class GitFilesRetriever implements IFilesRetriever {

	/**
	 * Server options passed through to the preview utilities to look up the SSH private key and
	 * the clone directory.
	 */
	protected final ServerOptionIndex serverOptionIndex;

	public GitFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {

		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		// The suffix may be absent; how it is joined to the base URI is left entirely to
		// getRepositoryUri.
		URI location = GitRepositoryConnector.getRepositoryUri(credentials.uri, pathSuffix);

		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentials,
				false);
	}

}
