package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.IBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Branch retriever for GitLab repositories: the HTTP clone URL of the configured project is looked up through the
 * GitLab API, and the branches are listed there with the account's access token.
 */
public class GitLabBranchRetriever implements IBranchRetriever {

	/** User name GitLab accepts for HTTP access with an access token when the account has none. */
	private static final String TOKEN_USER_NAME = "oauth2";

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		// Accounts that only store an access token have no user name. The token in the password is
		// then sent with the fixed user name.
		String userName = credentials.username;
		if (StringUtils.isEmpty(userName)) {
			userName = TOKEN_USER_NAME;
		}
		// The clone URI is looked up through the GitLab API first and then used to list the
		// branches over git.
		return GitBranchRetriever.getGitBranches(
				GitLabFilesRetriever.getRepositoryUri(connectorConfiguration, credentials), userName,
				credentials.password);
	}
}
