/*
 * Builds the merge request provider for the synchronizer step on an Azure DevOps Git repository.
 * It takes two step parameters: the account identifier selects stored credentials, and the
 * repository name names the repository.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider> {

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("account-identifier")
	private String accountIdentifier;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		// The client retries with the system default timeout policy and reports failures as
		// StorageException, which matches this method's throws clause.
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName,
				TimeoutRetryPolicy.SYSTEM_DEFAULT, StorageException::new);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}
}
