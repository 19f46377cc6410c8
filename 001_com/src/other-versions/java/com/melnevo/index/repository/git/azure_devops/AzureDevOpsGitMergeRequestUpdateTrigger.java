/*
 * Supplies the two Azure DevOps Git pieces the generic merge request update trigger needs: a
 * provider for a named repository and the annotation trigger. The provider's client uses
 * credentials looked up for that repository and the Azure DevOps Git connector in the global and
 * project storage systems.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Trigger that updates Azure DevOps Git pull requests */
public class AzureDevOpsGitMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, IPullRequestRestClient.PullRequest> {

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException {
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName,
				ERepositoryConnector.AZURE_DEVOPS_GIT);
		// The client is set up the same way as in the synchronizer step: system default retry
		// policy, with failures raised as StorageException.
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName,
				TimeoutRetryPolicy.SYSTEM_DEFAULT,
				StorageException::new);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// Every call returns a new annotation trigger object.
		return new AzureDevOpsGitMergeRequestAnnotationTrigger();
	}
}
