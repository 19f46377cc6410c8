/*
 * Provides a web hook based Git connector for Azure DevOps repositories, taking the username from
 * the external account credentials and leaving the rest to the base class.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * A web hook based Git repository connector for Azure DevOps backed
 * repositories.
 */
public class AzureDevOpsGitRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	public AzureDevOpsGitRepositoryConnector() {
	}

	public AzureDevOpsGitRepositoryConnector(AzureDevOpsGitRepositoryConnectorDescriptor connectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		// Passes the descriptor and both indexes unchanged to the base class.
		super(connectorDescriptor, infoIndex, serverOptionIndex);
	}

	@Override
	protected String getUsername() {
		// Uses the username stored in the external account credentials.
		return getExternalAccountCredentials().username;
	}

}
