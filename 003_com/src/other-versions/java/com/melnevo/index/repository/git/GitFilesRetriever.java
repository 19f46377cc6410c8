/*
 * Lists the file paths at the head of the configured branch for a plain Git connection preview. It
 * builds the repository URI from the credentials' URI and the connector's path suffix, then lets
 * GitPreviewUtils do the cloning and the tree walk.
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
 * Retrieves files for a given git connection preview.
 */
public class GitFilesRetriever implements IFilesRetriever {

	/**
	 * Server options supply the SSH private key and the working directory that GitPreviewUtils
	 * reads.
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
		// The "Path suffix" option is combined with the base URI from the credentials, and those
		// same credentials then authenticate the clone.
		URI location = GitRepositoryConnector.getRepositoryUri(credentials.uri, pathSuffix);
		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, projectMetaInfo.getProjectId(),
				serverOptionIndex, credentials);
	}
}
