/*
 * Lists the branches of an Artifactory repository for a connector configuration. Each call builds
 * a new client from the credentials and the configured public context path, derives the repository
 * info from the same configuration, and hands that info to the client. projectExists and username
 * are not read.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * SolmeRio step that fetches the branches of a repository.
 */
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {

		// Nothing here substitutes a default when the option is unset; the value reaches the
		// client exactly as the configuration returns it.
		String publicContextPath = connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PUBLIC_CONTEXT_PATH_OPTION);
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);
		ArtifactoryRepositoryInfo repositoryInfo = ArtifactStoreFilesRetrieverUtils.createArtifactoryRepositoryInfo(connectorConfiguration);
		return client.fetchBranches(repositoryInfo);
	}
}
