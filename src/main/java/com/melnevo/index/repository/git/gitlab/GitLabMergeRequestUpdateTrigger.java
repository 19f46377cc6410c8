/*
 * Supplies the GitLab-specific parts to the generic merge request update logic of the base class:
 * a provider that reads merge requests through a GitLab client built from stored credentials, and
 * the annotation trigger used to vote on them.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates merge requests that are already voted in Melnevo. See
 * {@link MergeRequestAnnotationTriggerBase} for further details on merge
 * requests.
 */
public class GitLabMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<GitLabMergeRequestProvider, GitLabMergeRequest> {

    @Override
    protected GitLabMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
                                                                    ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
        // Looks up the stored credentials for this repository under the GitLab connector type;
        // their URI and password are then used to build the client.
        ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
                repositoryName, ERepositoryConnector.GITLAB);
        GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
        // The provider is bound to one repository name and the client built above.
        return new GitLabMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected MergeRequestAnnotationTriggerBase<GitLabMergeRequest> createMergeRequestAnnotationTrigger() {
        // Each call returns a new trigger instance.
        return new GitLabMergeRequestAnnotationTrigger();
    }

}
