/*
 * Supplies the SCM-Manager provider to the synchronizer base. Credentials looked up by the account
 * identifier build a client, which is paired with the configured repository name.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The SCM-Manager specific implementation of the {@link
 * MergeRequestSynchronizerBase}.
 */
public class ScmManagerMergeRequestSynchronizer extends MergeRequestSynchronizerBase<ScmManagerMergeRequestProvider> {

    @StepParameter("repository-name")
    private String repositoryName;

    @StepParameter("account-identifier")
    private String accountIdentifier;

    @Override
    protected ScmManagerMergeRequestProvider createMergeRequestProvider() throws StorageException {
        // A new client is created on each call, so each provider gets its own client.
        ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
        ScmManagerClient client = new ScmManagerClient(credentials);
        return new ScmManagerMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected String getRepositoryName() {
        // This is the same injected value that scopes the provider.
        return repositoryName;
    }
}
