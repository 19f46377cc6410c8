/*
 * Supplies the GitHub pieces that the generic merge request update step needs, building a pull
 * request provider and a GitHub annotation trigger. The server URL comes from the job's extra
 * parameter and feeds a helper that looks up installation data. The helper then builds a client
 * from the server options and access tokens in global storage.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * Updates the merge request in the DB.
 */
public class GitHubMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, PullRequest> {

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem
																			globalStorageSystem,
																	ProjectStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException {
		// The job's extra parameter is read as the GitHub server URL.
		String githubServerUrl = getJobExtraParameter();
		GitHubClientHelper gitHubClientHelper = new GitHubClientHelper(githubServerUrl, repositoryName,
				globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class));
		// Client creation failures are raised as ServiceCallException through the constructor
		// reference.
		GitHubClient client = gitHubClientHelper.createGitHubClient(
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class), ServiceCallException::new);
		// The repository name is taken from the helper rather than the method parameter.
		return new GitHubMergeRequestProvider(gitHubClientHelper.getRepositoryName(), client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// Each call returns a new annotation trigger instance.
		return new GitHubMergeRequestAnnotationTrigger();
	}
}
