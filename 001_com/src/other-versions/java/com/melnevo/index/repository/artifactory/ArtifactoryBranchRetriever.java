/*
 * Lists the branch names of an Artifactory repository by reading the connection options and
 * credentials, building a client from them and passing branch discovery on to that client.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * An {@link IBranchRetriever} for determining a list of branches in an Artifactory
 * instance that match the configured settings.
 */
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	/**
	 * projectExists and username are not read; the result depends only on the external credentials
	 * and the connector options.
	 */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
									 ExternalCredentials externalCredentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(
				externalCredentials.uri,
				externalCredentials.username,
				externalCredentials.password,
				publicContextPath
		);
		String repository = connectorConfiguration.getOptionValue("Repository");
		// The pattern is passed on unchanged; how it selects branch names is decided inside the
		// client.
		String branchExtractionPattern = connectorConfiguration.getOptionValue("Branch Extraction Pattern");
		return artifactoryClient.fetchBranches(repository, branchExtractionPattern);
	}
}
