/*
 * Lists the files of an Azure DevOps Git repository for preview. The repository's remote URL is
 * looked up through the Azure DevOps API, using the configured repository name and the given
 * credentials. The file listing itself is then delegated to GitPreviewUtils together with the
 * server options. A failing service call surfaces as RepositoryException, and a malformed URL as
 * ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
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

/** Implements {@link IFilesRetriever} for Azure DevOps Git repositories. */
public class AzureDevOpsGitFilesRetriever implements IFilesRetriever {

	/**
	 * Server-wide options, kept from construction and passed through unchanged to every git file
	 * listing.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public AzureDevOpsGitFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(IFilesRetriever.ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws RepositoryException,
			ProjectConfigurationException {
		// The repository location is resolved fresh on every fetch, so each call makes one API
		// request before git is contacted.
		URI location = getGitRepoUri(credentials, connectorConfiguration);
		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, credentials, false);
	}

	/** Returns the URL of the git repository. */
	protected static URI getGitRepoUri(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException, RepositoryException {
		try {
			// The option key must match the connector configuration's label "Repository name"
			// exactly, including case and the space.
			String repositoryName = connectorConfiguration.getOptionValue("Repository name");
			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT, ProjectConfigurationException::new);
			// Looks up the repository by the name the client reports, then reads the remote URL
			// from the API response.
			String repoUrl = client.getRepository(client.getRepositoryName()).getRemoteUrl();
			return UrlUtils.convertUriFromUrl(repoUrl);
		} catch (ServiceCallException e) {
			// A failing API call is reported as a repository problem, while an unparsable URL in
			// the response is reported as a configuration problem.
			throw new RepositoryException("Cannot determine repository url: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
		}
	}
}
