/*
 * Lists the files of an ABAP connector's Git repository for preview. The repository location is
 * derived from the connector's SAP connection option through the same static method the connector
 * itself uses to build its connection. This keeps the preview and the indexed repository pointed
 * at one URI. The files are read by the shared Git preview helper.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.git.GitUtils;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the files from a checkout of the underlying Git repository.
 */
public class AbapFilesRetriever implements IFilesRetriever {

	/**
	 * The {@link ServerOptionIndex} of the currently running Melnevo instance.
	 */
	protected final ServerOptionIndex serverOptionIndex;

	/**
	 * @param serverOptionIndex
	 * 		The {@link ServerOptionIndex} of the currently running Melnevo instance.
	 */
	public AbapFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {

		String sapConnectionIdentifier = connectorConfiguration.getOptionValue("SAP connection");
		// Failures while reading the server options surface here as a
		// ProjectConfigurationException, so they propagate to the caller unchanged.
		URI location = AbapRepositoryConnector.getRepositoryUri(sapConnectionIdentifier, serverOptionIndex);
		// The Git access uses no credentials, just as the connector connects with an empty user
		// name and password. The username and credentials passed in play no part in the lookup.
		GitUtils.MelnevoGitCredentialsProvider emptyCredentialsProvider = GitUtils.createEmptyCredentialsProvider();

		// This writes into the caller's configuration object and replaces any branch name it held
		// before the Git preview reads it.
		connectorConfiguration.setOptionValue("Default branch name", "master");

		return GitPreviewUtils.retrieveFilesFromGit(location, connectorConfiguration,
				serverOptionIndex, emptyCredentialsProvider, false);
	}
}
