/*
 * Builds the GitLab merge-request provider for the synchronization step from two step parameters.
 * The repository name scopes the provider, and the account identifier selects the stored
 * credentials whose uri and password configure the client.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes merge requests from a single GitLab repository
 */
public class GitLabMergeRequestSynchronizer extends MergeRequestSynchronizerBase<GitLabMergeRequestProvider> {

    /** Name of the repository */
    @StepParameter("repository-name")
    private String repositoryName;

    /** Account identifier */
    @StepParameter("account-identifier")
    private String accountIdentifier;

    @Override
    protected GitLabMergeRequestProvider createMergeRequestProvider() throws StorageException {
        // A new client is created on each call from the account's stored credentials.
        ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
        GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
        return new GitLabMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected String getRepositoryName() {
        return repositoryName;
    }
}
