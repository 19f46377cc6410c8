/*
 * Lists every file of a TFS repository for a connector. fetchFiles parses the credentials' URI,
 * opens a TfsConnection with username and password, derives the base path from the connector
 * options, and has TfsRepositoryUtils list the files below it through the connection's version
 * control client. The connection lives only for the listing.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IFilesRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.string.StringUtils;

/** An implementation of {@link IFilesRetriever} for TFS connectors. */
public class TFSFilesRetriever implements IFilesRetriever {

	/** {@inheritDoc} */
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		// Only URISyntaxException is caught here. Any other failure from connecting or listing
		// propagates unchanged.
		try {
			URI uri = new URI(credentials.uri);
			// Try-with-resources closes the connection once the listing returns or throws.
			try (TfsConnection connection = new TfsConnection(uri,
					new UsernamePasswordCredentials(credentials.username, credentials.password))) {
				String basePath = getBasePathFromConnectorConfig(connectorConfiguration);
				return TfsRepositoryUtils.listFilesForRepositoryPath(basePath, connection.getVersionControlClient());
			}
		} catch (URISyntaxException e) {
			// A malformed URI is reported as a configuration problem, not a repository failure.
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	private static String getBasePathFromConnectorConfig(ConnectorConfiguration connectorConfiguration) {
		// Makes the suffix end with a slash: "src" becomes "src/", while "src/" stays as it is.
		String pathSuffix = StringUtils.ensureEndsWith(connectorConfiguration.getOptionValue("Path suffix"), "/");
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String branchPathSuffix = connectorConfiguration.getOptionValue("Branch path suffix");
		// The comparison is case-sensitive, so only the exact value "true" enables branching.
		boolean branchingEnabled = connectorConfiguration.getOptionValue("Enable branch analysis").equals("true");
		return TfsRepositoryUtils.getBasePath(pathSuffix, defaultBranchName, branchPathSuffix, branchingEnabled);
	}
}
