/*
 * Adapts Azure DevOps pull requests, fetched through a client passed in by the creator, to the
 * generic merge request provider. Listing returns the client's active pull requests, and a single
 * one is fetched by id. Each pull request is wrapped in an adapter that derives its identifier
 * from the repository name and id, a status, its title, and branch names without the heads ref
 * prefix. A pull request whose raw source ref starts with the pull ref prefix is treated as
 * cross-repository.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient.PullRequest;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

public class AzureDevOpsGitMergeRequestProvider extends MergeRequestProvider<PullRequest> {

	private static final String SOURCE_REF_CROSS_REPO_PREFIX = "refs/pull/";
	private static final String SOURCE_REF_HEADS_PREFIX = "refs/heads/";

	/**
	 * Forms the repository part of every merge request identifier built by the adapter.
	 */
	private final String repositoryName;
	private final AzureDevOpsGitClient client;

	public AzureDevOpsGitMergeRequestProvider(String repositoryName, AzureDevOpsGitClient client) {
		super();
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	public List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		return client.getActivePullRequests();
	}

	@Override
	public PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getPullRequest(id);
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		// The adapter reads the wrapped pull request each time a method is called, so it reflects
		// that object as fetched.
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				return new MergeRequestIdentifier(AzureDevOpsGitMergeRequestProvider.this.repositoryName,
						pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// Checks active before completed. Any other state maps to OTHER.
				if (pullRequest.isActive()) {
					return EMergeRequestStatus.OPEN;
				} else if (pullRequest.isCompleted()) {
					return EMergeRequestStatus.MERGED;
				}
				return EMergeRequestStatus.OTHER;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() {
				// Pairs the stripped source branch with the last merge source commit id of the
				// pull request.
				return new SourceBranchAndCommit(sanitizeBranchName(pullRequest.getSourceBranch()),
						pullRequest.getLastMergeSourceCommitId());
			}

			@Override
			public String getTargetBranch() {
				return sanitizeBranchName(pullRequest.getTargetBranch());
			}

			// Sanitizes the branch name to indicate the exact branch
			// i.e. strips the prefix of refs/heads/<branch name>
			private String sanitizeBranchName(String refName) {
				// Removes the leading refs/heads/ from a ref, turning refs/heads/main into main.
				return StringUtils.stripPrefix(refName, SOURCE_REF_HEADS_PREFIX);
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		// Tests the raw source ref, because the adapter's stripping only removes the heads prefix,
		// not the pull prefix.
		return pullRequest.getSourceBranch().startsWith(SOURCE_REF_CROSS_REPO_PREFIX);
	}

}
