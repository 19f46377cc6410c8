/*
 * Lists the files of an S3 bucket for a project. It builds a client from the external credentials
 * and a repository info from the connector configuration, then leaves the listing to the shared
 * artifact-store utility.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/** Implementation of {@link IFilesRetriever} to retrieve files from Amazon S3. */
public class S3FilesRetriever implements IFilesRetriever {

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials externalCredentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {

		// A new client is built on each call from the credential's uri, username and password.
		SimpleS3Client simpleS3Client =
				new SimpleS3Client(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
		S3RepositoryInfo s3RepositoryInfo = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(connectorConfiguration);

		// The utility receives the project meta info, the raw configuration and the derived info,
		// and its collection is returned unchanged.
		return ArtifactStoreFilesRetrieverUtils.fetchFilesFromArtifactStore(projectMetaInfo, connectorConfiguration,
				s3RepositoryInfo, simpleS3Client);
	}
}
