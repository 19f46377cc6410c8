/*
 * Plugs ScmManager into the shared merge-request update trigger, which is typed by the ScmManager
 * provider and pull request classes. The two overridden factory hooks do the wiring. One builds a
 * provider bound to a repository name and to a client authenticated with the ScmManager
 * credentials looked up from storage. The other supplies the annotation trigger for ScmManager
 * pull requests.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates open PullRequests of ScmManager repositories.
 */
public class ScmManagerMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<ScmManagerMergeRequestProvider, ScmManagerPullRequests.PullRequest> {

    @Override
    protected ScmManagerMergeRequestProvider createMergeRequestProvider(
            GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
            String repositoryName) throws StorageException {
        // Credentials are looked up for this repository under the SCM_MANAGER connector kind, and
        // any StorageException from the lookup propagates to the caller.
        ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName,
                ERepositoryConnector.SCM_MANAGER);
        ScmManagerClient client = new ScmManagerClient(credentials);
        // A fresh client is built on each call, so each provider uses the credentials current at
        // creation time.
        return new ScmManagerMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
        return new ScmManagerMergeRequestAnnotationTrigger();
    }
}
