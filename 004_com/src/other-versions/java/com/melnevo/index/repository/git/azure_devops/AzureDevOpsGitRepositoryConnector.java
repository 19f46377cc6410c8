/*
 * Azure DevOps Git repository connector built on the web-hook based Git connector base. Its only
 * own behavior is taking the username from the external account credentials; the full constructor
 * hands every dependency to the base class.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Implementation of the Azure DevOps Git repository connector. */
public class AzureDevOpsGitRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/** Default ctor. */
	public AzureDevOpsGitRepositoryConnector() {
		// intentionally empty
	}

	/** Ctor setting fields of base-classes as well. */
	public AzureDevOpsGitRepositoryConnector(AzureDevOpsGitRepositoryConnectorDescriptor connectorDescriptor,
			GitRepositoryInfoIndex infoIndex,
			ServerOptionIndex serverOptionIndex, IBranchingLayer branchPointerIndexBranchingLayer) {
		super(connectorDescriptor, infoIndex, serverOptionIndex, branchPointerIndexBranchingLayer);
	}

	@Override
	protected String getUsername() {
		// The username is read from the credentials returned by getExternalAccountCredentials.
		return getExternalAccountCredentials().username;
	}
}
