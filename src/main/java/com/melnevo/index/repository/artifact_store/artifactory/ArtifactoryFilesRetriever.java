/*
 * Lists the file paths of an Artifactory repository for a connector configuration. It builds a
 * client from the credentials and the configured public context path and derives repository info
 * from the configuration. It then passes the project meta info, configuration, info and client to
 * the shared artifact-store helper, which does the listing. username is not read.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * SolmeRio step that fetches the files of a repository.
 */
public class ArtifactoryFilesRetriever implements IFilesRetriever {

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// The option is looked up in the same way as in the branch retriever, so both steps reach
		// Artifactory under the same context path.
		String publicContextPath = connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PUBLIC_CONTEXT_PATH_OPTION);
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials.uri, credentials.username,
				credentials.password, publicContextPath);
		ArtifactoryRepositoryInfo repositoryInfo = ArtifactStoreFilesRetrieverUtils.createArtifactoryRepositoryInfo(connectorConfiguration);
		return ArtifactStoreFilesRetrieverUtils.fetchFilesFromArtifactStore(projectMetaInfo, connectorConfiguration, repositoryInfo, client);
	}
}
