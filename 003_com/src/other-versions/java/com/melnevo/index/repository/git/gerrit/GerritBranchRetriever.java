/*
 * Collects the branch names of a Gerrit project from two sources: the plain Git branches fetched
 * from the "a/<project>" path under the credentials' server URI, and the virtual branches reported
 * by a short-lived GerritRepositoryConnection after it synchronizes. Both go into one TreeSet, so
 * the result is sorted and a name found by both sources appears once.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Class to retrieve all repository branches from Gerrit.
 *
 */
public class GerritBranchRetriever extends GitBranchRetriever {

    /** Constructor. */
    public GerritBranchRetriever(String repositoryDescriptor) {
        super(null, repositoryDescriptor);
    }

    /** Get a list of all Git branches that can be accessed in the given Gerrit repository. */
    private TreeSet<String> getGitBranches(ExternalCredentials credentials,
                                           ConnectorConfiguration connectorConfiguration)
            throws RepositoryException, ProjectConfigurationException {
        String projectName =
                GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
        // The project path is prefixed with an "a" segment; for project "tools/app" the fetch goes
        // to "a/tools/app" resolved against credentials.uri.
        URI gitServerUri = GitRepositoryConnector.getRepositoryUri(credentials.uri,
                UniformPathUtils.concatenate("a", projectName));
        return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> fetchBranches(boolean projectExists, String username,
                                     ExternalCredentials credentials,
                                     ConnectorConfiguration connectorConfiguration)
            throws RepositoryException, ProjectConfigurationException {

        TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);


        String connectionIdentifier = connectorConfiguration.getIdentifier();
        String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");

        // This connection exists only to list virtual branches: it uses the root server URI, basic
        // authentication whatever the connector is configured with, and the fixed project id
        // shown, and try-with-resources closes it afterwards.
        try (GerritRepositoryConnection connection = new GerritRepositoryConnection(connectionIdentifier,
                defaultBranchName, null, null, null, null, true, null, new PatternList(),
                GitRepositoryConnector.getRepositoryUri(credentials.uri, ""), credentials.username, credentials.password, null,
                "dummy-project-id", GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration), null, false, 10, Optional.empty(),
                ERestClientAuthenticationMode.BASIC, Collections.emptyList(), 360, null)) {
            connection.doSynchronize();

            // Virtual branches are read only after doSynchronize has run on this connection.
            allBranches.addAll(connection.getVirtualBranches());
        } catch (URISyntaxException e) {
            // A malformed server URI surfaces as a configuration error carrying the original
            // message, not as a repository error.
            throw new ProjectConfigurationException("Invalid Repository URI: " + e.getMessage(), e);
        }

        return allBranches;
    }

}
