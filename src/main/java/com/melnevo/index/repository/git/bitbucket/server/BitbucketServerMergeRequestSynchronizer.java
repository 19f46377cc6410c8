/*
 * Builds a Bitbucket Server merge request provider for the synchronizer base from two step
 * parameters. The account identifier selects the stored credentials that build a new client. The
 * repository name goes to the provider as it is and is also returned by getRepositoryName.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes merge requests of a repository from Bitbucket Server.
 */
public class BitbucketServerMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitBucketServerMergeRequestProvider> {

	/**
	 * Read from the "repository-name" step parameter and used without rewriting or lowercasing.
	 */
	@StepParameter(value = "repository-name")
	private String repositoryName;

	/**
	 * Selects the external credentials that hold the server uri, username and password.
	 */
	@StepParameter(value = "account-identifier")
	private String accountIdentifier;

	@Override
	protected BitBucketServerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
		return new BitBucketServerMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}
}
