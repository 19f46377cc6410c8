/*
 * Synchronizes merge requests of a GitHub repository by giving the base synchronizer a
 * GitHubMergeRequestProvider. The client helper, filled from step parameters, builds an
 * authenticated GitHubClient from the server options and access token index. It also supplies the
 * repository name used both by the provider and by getRepositoryName.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.client.GitHubClient;

public class GitHubMergeRequestSynchronizer extends MergeRequestSynchronizerBase<GitHubMergeRequestProvider> {

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@StepParameterObject
	private final GitHubClientHelper clientHelper = new GitHubClientHelper();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// Failures while building the client are raised through the ServiceCallException
		// constructor passed in.
		GitHubClient client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex,
				ServiceCallException::new);
		return new GitHubMergeRequestProvider(clientHelper.getRepositoryName(), client);
	}

	@Override
	protected String getRepositoryName() {
		return clientHelper.getRepositoryName();
	}
}
