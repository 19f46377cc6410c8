/*
 * Lists the files of a Bitbucket Server/Data Center repository for preview. The configured
 * repository name is rewritten into the REST path form, and the server is asked for the HTTP clone
 * URL using the user's credentials. The resulting URI is handed to GitPreviewUtils with the server
 * options. A missing clone URL or a failed call becomes RepositoryException, while a malformed URL
 * becomes ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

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

/** Implements {@link IFilesRetriever} for Bitbucket Server/Data Center repositories. */
public class BitbucketServerFilesRetriever implements IFilesRetriever {

    private final ServerOptionIndex serverOptionIndex;

    public BitbucketServerFilesRetriever(ServerOptionIndex serverOptionIndex) {
        this.serverOptionIndex = serverOptionIndex;
    }

    @Override
    public Collection<String> fetchFiles(IFilesRetriever.ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
        // The clone URL is resolved on every fetch, so each preview costs one server request
        // before git is contacted.
        URI url = getRepositoryUrl(connectorConfiguration, credentials);
        return GitPreviewUtils.retrieveFilesFromGit(url, connectorConfiguration, serverOptionIndex, credentials, false);
    }

    static URI getRepositoryUrl(ConnectorConfiguration connectorConfiguration, ExternalCredentials credentials) throws RepositoryException, ProjectConfigurationException {
        String repositoryName = connectorConfiguration.getOptionValue("Repository name");

        // The client talks to the server URI from the credentials, using their plain user name and
        // password.
        BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
        // Every slash becomes "/repos/" and the result is lower-cased; for example "PRJ/My-Repo"
        // becomes "prj/repos/my-repo", while a name without a slash is only lower-cased.
        String apiRepositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();
        try {
            // An empty result from the server becomes a RepositoryException that names the
            // configured repository name, not the converted path.
            String url = client.getRepositoryHttpCloneUrl(apiRepositoryName).orElseThrow(() -> new RepositoryException("Could not retrieve clone URL for repository: " + repositoryName));
            return UrlUtils.convertUriFromUrl(url);
        } catch (URISyntaxException e) {
            throw new ProjectConfigurationException("Invalid repository url: " + e.getMessage(), e);
        } catch (ServiceCallException e) {
            throw new RepositoryException(e);
        }
    }
}
