/*
 * Lists files of an SCM-Manager repository. It first resolves the repository's HTTP clone URL
 * through ScmManagerClient using the connection's "Repository name" option. It then passes that
 * URI, the connector configuration, the server options and the credentials to GitPreviewUtils,
 * which reads the files via Git. Failed SCM-Manager calls, including a missing clone URL, become
 * RepositoryException, while a clone URL that cannot be converted into a URI becomes
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.scm_manager;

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
 * {@link IFilesRetriever} for SCM-Manager
 */
public class ScmManagerFilesRetriever implements IFilesRetriever {

	/**
	 * Server options handed to GitPreviewUtils on every fetch.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public ScmManagerFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials,
										 ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// The clone URL is resolved on each call, so every fetch makes one REST request before the
		// Git work.
		URI location = getRepositoryUri(credentials, connectorConfiguration);
		return GitPreviewUtils
				.retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentials, false);
	}

	/**
	 * Retrieves the URL of the SCM-Manager repository via the SCM-Manager REST API (polling the repository with the name
	 * given by the 'Repository name' option in the connection configuration).
	 */
	protected static URI getRepositoryUri(ExternalCredentials credentials,
										  ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		try {
			// The option value is used as given, for example "namespace/name", and is appended
			// unencoded to the request path.
			String repositoryName = connectorConfiguration.getOptionValue("Repository name");
			// The same credentials provide both the SCM-Manager base URL for this client and the
			// authentication used later by the Git retrieval.
			ScmManagerClient client = new ScmManagerClient(credentials);
			// An absent clone URL is raised as ServiceCallException so that it takes the same path
			// as a failed call and becomes a RepositoryException.
			String repoUrl = client.getRepositoryHttpCloneUrl(repositoryName)
					.orElseThrow(() -> new ServiceCallException("Could not retrieve clone URL for repository: " + repositoryName));
			// This conversion is where URISyntaxException can arise.
			return UrlUtils.convertUriFromUrl(repoUrl);
		} catch (ServiceCallException e) {
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		}
	}

}
