/*
 * Lists the branches of an S3 bucket for a connector. The credentials supply the endpoint and
 * login for a new SimpleS3Client, the connector configuration is turned into an S3RepositoryInfo,
 * and the client derives the branch names from that info.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/** Implementation to fetch the available branches from Amazon S3 buckets */
public class S3BranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username,
			ExternalCredentials externalCredentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, ProjectConfigurationException {
		// A new client is built on every call from the credential's uri, username and password; no
		// client is kept between calls.
		SimpleS3Client simpleS3Client =
				new SimpleS3Client(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
		S3RepositoryInfo s3RepositoryInfo = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(connectorConfiguration);

		return simpleS3Client.fetchBranches(s3RepositoryInfo);
	}
}
