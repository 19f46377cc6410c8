package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Class for retrieving branches stored in Gerrit repositories: contains both branches of the underlying git repository
 * as well as of Gerrit code review.
 */
public class GerritBranchRetriever extends GitBranchRetriever {

	/**
	 * Constructor.
	 *
	 * @param serverOptionIndex Server options used to build the credentials provider (SSH keys).
	 * @param repositoryDescriptor Descriptor passed on to {@link GitBranchRetriever}.
	 */
	public GerritBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescriptor) {
		// This retriever always supplies the URI explicitly through fetchBranchesAtUri.
		super(serverOptionIndex, repositoryDescriptor);
	}

	/**
	 * Fetches the Git branches of the Gerrit project specified in the given {@link ConnectorConfiguration}.
	 *
	 * @param credentials
	 *            Credentials providing the server URI, username and password for the connection.
	 * @param connectorConfiguration
	 *            The configuration of the connector describing the connection.
	 * @return The fetched branches, sorted (with respect to {@link String#compareTo}).
	 */
	private TreeSet<String> getGitBranches(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);

		// The "a" path segment is placed before the project name in the Git URI, for example
		// project "foo" gives the path "a/foo" under the credential URI.
		URI gitServerUri = GitRepositoryConnector.getRepositoryUri(credentials.uri, UniformPathUtils.concatenate("a", projectName));
		// A TreeSet keeps the branches sorted by String#compareTo and drops duplicates, which also
		// holds after the virtual branches are merged in.
		return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}

	/**
	 * Get all Git branches and Gerrit virtual branches of {@link GerritRepositoryConnection}.
	 * <p>
	 * See {@link GitBranchRetriever#fetchBranches(boolean, String, ExternalCredentials, ConnectorConfiguration)} for a description of the process.
	 *
	 * @return List of branches, which exist in Git and in Gerrit, sorted (with respect to {@link String#compareTo}).
	 */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
									 ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {

		// Git branches are collected first; virtual Gerrit branches that have the same name as a
		// Git branch collapse into one entry in the set.
		TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);

		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		// Use a repository connection to get the virtual Gerrit branches and merge them with all remote branches
		try (GerritRepositoryConnection connection = new GerritRepositoryConnection(connectionIdentifier,
				defaultBranchName, null,
				null, null, null, true, new IncludeExcludeRegexSupport(), new PatternList(),
				GitRepositoryConnector.getRepositoryUri(credentials.uri, ""), credentials.username, credentials.password,
				null, InternalProjectId.create(), GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration),
				null, null, null, false, 10, Optional.empty(), ERestClientAuthenticationMode.BASIC,
				Collections.emptyList(), 360, null, false)) {
			// The connection is synchronized before virtual branches are read, since they come
			// from that synchronization; try-with-resources closes it even on failure.
			connection.doSynchronize();
			allBranches.addAll(connection.getVirtualBranches());
		} catch (URISyntaxException e) {
			// A malformed server URI is reported as a configuration problem, not as a repository
			// failure.
			throw new ProjectConfigurationException("Invalid Repository URI: " + e.getMessage(), e);
		}
		return allBranches;
	}
}
