package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Branch retriever for Azure DevOps Git repositories: the clone URL of the configured repository is looked up through
 * the Azure DevOps API, and its branches are listed like those of a plain Git repository.
 */
public class AzureDevOpsGitBranchRetriever extends GitBranchRetriever {

	/** Constructor. */
	public AzureDevOpsGitBranchRetriever(ServerOptionIndex serverOptionIndex) {
		super(serverOptionIndex, null);
	}

	/**
	 * The repository URL is looked up through the Azure DevOps API on every call, so listing
	 * branches needs API access as well as git access. projectExists and username are not used.
	 */
	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException {
		return fetchBranchesAtUri(credentials, connectorConfiguration,
				AzureDevOpsGitFilesRetriever.getGitRepoUri(credentials, connectorConfiguration));
	}
}
