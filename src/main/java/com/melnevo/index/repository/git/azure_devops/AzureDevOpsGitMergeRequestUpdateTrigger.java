/*
 * Supplies the Azure DevOps Git parts that the generic merge request update trigger base needs: a
 * merge request provider that reads pull requests through a REST client built from the
 * repository's stored credentials, and the matching annotation trigger.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Analysis step that triggers the AzureDevOpsGitMergeRequestAnnotationTrigger for the pull requests which have been
 * updated since the last time.
 */
public class AzureDevOpsGitMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, IPullRequestRestClient.PullRequest> {

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
		// Credentials are looked up by repository name under the Azure DevOps Git connector type,
		// searching both global and project storage.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName, ERepositoryConnector.AZURE_DEVOPS_GIT);
		// StorageException::new is given to the client as its exception factory, matching the
		// StorageException this method declares.
		AzureDevOpsGitClient client = new AzureDevOpsGitClient(
				credentials, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT, StorageException::new);

		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// A new annotation trigger instance is created on every call.
		return new AzureDevOpsGitMergeRequestAnnotationTrigger();
	}
}
