package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Branch retriever for Bitbucket Server/Data Center repositories: the HTTP clone URL of the configured repository is
 * looked up through the server's API, and the branches are listed there with the account's user and password.
 */
public class BitbucketServerBranchRetriever implements IBranchRetriever {

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// The same account credentials are used twice: first for the API lookup of the clone URL,
		// then as user and password for listing branches over git.
		return GitBranchRetriever.getGitBranches(
				BitbucketServerFilesRetriever.getRepositoryUrl(connectorConfiguration, credentials),
				credentials.username, credentials.password);
	}
}
