/*
 * Adapts Bitbucket Server pull requests to the generic merge request provider for one repository.
 * Listing and single lookups go through the client with the repository name given at construction.
 * Each returned PullRequest is wrapped in an adapter that maps its id, state, title and branches
 * onto the generic views. The repository name and client are fixed in the constructor and shared
 * by every call and every adapter.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Provides merge requests from BitBucket Server.
 */
public class BitBucketServerMergeRequestProvider extends MergeRequestProvider<PullRequest> {

	/**
	 * The unique name of the repository.
	 */
	private final String repositoryName;

	/** BitBucket API client. */
	private final BitbucketServerClient client;

	/**
	 * Compared by exact, case-sensitive match in the adapter's status switch.
	 */
	private static final String OPEN_STATE = "OPEN";
	private static final String MERGED_STATE = "MERGED";

	/** Constructor */
	public BitBucketServerMergeRequestProvider(String repositoryName, BitbucketServerClient client) {
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	public List<PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		// Only open pull requests are listed here; a lookup by id below does not filter by state.
		return client.getOpenPullRequests(repositoryName);
	}

	@Override
	public PullRequest getPlatformMergeRequest(long mergeRequestId) throws ServiceCallException {
		return client.getPullRequest(mergeRequestId, repositoryName);
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				// Pairs the provider's repository name with the pull request id, so equal ids from
				// different repositories give different identifiers.
				return new MergeRequestIdentifier(repositoryName, pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// A string switch compares with equals: "OPEN" maps to OPEN, "MERGED" to MERGED,
				// and any other value, even "open" in lower case, falls to OTHER.
				switch (pullRequest.getState()) {
				case OPEN_STATE:
					return EMergeRequestStatus.OPEN;
				case MERGED_STATE:
					return EMergeRequestStatus.MERGED;
				default:
					return EMergeRequestStatus.OTHER;
				}
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() {
				// Pairs the source branch with its latest commit, as reported by the pull request.
				return new SourceBranchAndCommit(pullRequest.getSourceBranchName(),
						pullRequest.getLatestSourceCommit());
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getTargetBranchName();
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		// A pull request is cross-repository when either the project keys or the repository slugs
		// differ, ignoring case. For example, "PRJ"/"app" against "prj"/"APP" is the same
		// repository, while a source under a different project key is cross-repository.
		return !pullRequest.getSourceProjectKey().equalsIgnoreCase(pullRequest.getTargetProjectKey())
				|| !pullRequest.getSourceRepoSlug().equalsIgnoreCase(pullRequest.getTargetRepoSlug());
	}

	/** Returns the BitBucket API client. */
	public BitbucketServerClient getClient() {
		return client;
	}
}
