/*
 * Synchronizes merge requests for one Azure DevOps repository whose name and account identifier
 * are injected as step parameters. It looks up the credentials by the account identifier and
 * builds a fresh client and provider for that repository.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider> {

	@StepParameter(value = "repository-name")
	private String repositoryName;

	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		// Each call creates a new client, so providers from separate calls share no client state.
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT, StorageException::new);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

}
