/*
 * Lists the files of a Gerrit project by reading its Git repository, not through the Gerrit API.
 * It derives the project name from the connector configuration and builds the repository URI under
 * the "a" path. It then delegates to GitPreviewUtils with the stored server options.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Retrieves files from a Gerrit instance. Does not actually use Gerrit API methods. */
public class GerritFilesRetriever implements IFilesRetriever {

	/**
	 * Passed through to GitPreviewUtils on every fetch.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public GerritFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String projectServer,
			ExternalCredentials externalCredentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {

		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);

		// With project name p, the path appended to the credentials' URI is "a/p".
		URI repositoryWebUrl = GitRepositoryConnector.getRepositoryUri(externalCredentials.uri,
				// Projects are accessed below the "a" prefix.
				UniformPathUtils.concatenate("a", projectName));
		return GitPreviewUtils.retrieveFilesFromGit(repositoryWebUrl, connectorConfiguration,
				serverOptionIndex, externalCredentials, true);
	}
}
