/*
 * Lists the files of a Git repository for a connector: it joins the credentials' URI with the
 * configuration's "Path suffix" option, then hands the location, configuration, project ID, server
 * options and the same credentials to GitPreviewUtils. projectExists and username are not used.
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
 * Retrieves files from a Git repository using the {@link ExternalCredentials}.
 */
public class GitFilesRetriever implements IFilesRetriever {

	protected final ServerOptionIndex serverOptionIndex;

	public GitFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(boolean projectExists, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration, String projectId)
			throws RepositoryException, ProjectConfigurationException {
		String pathSuffix = connectorConfiguration
				.getOptionValue("Path suffix");
		// Built the same way as in GitBranchRetriever.fetchBranches, but the suffix is read from
		// the configuration on each call rather than fixed in the constructor.
		URI location = GitRepositoryConnector.getRepositoryUri(credentials.uri, pathSuffix);
		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration, projectId,
				serverOptionIndex, credentials);
	}
}
