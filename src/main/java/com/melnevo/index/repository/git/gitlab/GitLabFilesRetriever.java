/*
 * Lists the files of a GitLab repository for preview. The repository's HTTP clone URL is looked up
 * through the GitLab API, using the configured repository name and the credentials' URI and
 * password, and is then converted to a URI. That URI goes, together with the connector
 * configuration, the server options and the credentials, to the shared Git preview retrieval.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Retrieves files from GitLab repository.
 */
public class GitLabFilesRetriever implements IFilesRetriever {

	/**
	 * Server options passed through unchanged to the Git file retrieval.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public GitLabFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials,
										 ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {

		URI location = getRepositoryUri(connectorConfiguration, credentials);

		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, credentials, false);
	}

	protected static URI getRepositoryUri(ConnectorConfiguration connectorConfiguration, ExternalCredentials credentials)
			throws ProjectConfigurationException, RepositoryException {

		// Read from the option named "Repository name"; the project is fetched from GitLab by this
		// value.
		String repositoryName = connectorConfiguration.getOptionValue("Repository name");
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		try {
			String repoUrl = client.getProject(repositoryName).getHttpUrlToRepo();
			return UrlUtils.convertUriFromUrl(repoUrl);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}
}
