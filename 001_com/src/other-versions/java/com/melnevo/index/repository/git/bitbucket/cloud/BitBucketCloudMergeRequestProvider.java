/*
 * Adapts Bitbucket Cloud pull requests to the generic merge request model that
 * MergeRequestProvider consumes. Pull requests are fetched as a list or one by id through the
 * shared client helper, and createMergeRequestAdapter wraps each one in an anonymous adapter that
 * reads the pull request lazily. Storage failures from the helper are rethrown as
 * ServiceCallException, so callers only handle that type.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudPullRequest;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Helper class to query the merge requests from Bitbucket. It serves as adapter layer and removes platform specific
 * details.
 *
 * @see MergeRequestProvider
 */
public class BitBucketCloudMergeRequestProvider extends MergeRequestProvider<BitbucketCloudPullRequest.PullRequest> {

	/**
	 * Shared by every adapter this provider creates; it supplies the repository name used for
	 * identifiers and the cross-repository check, and resolves commit hashes.
	 */
	private final BitbucketCloudClientHelper clientHelper;

	public BitBucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper) {
		this.clientHelper = clientHelper;
	}

	@Override
	public List<BitbucketCloudPullRequest.PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return clientHelper.getAllPullRequests();
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Same wrapping as the list variant: a StorageException from the lookup by id is rethrown as a
	 * ServiceCallException.
	 */
	@Override
	public BitbucketCloudPullRequest.PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			return clientHelper.getPullRequest(id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestProvider.MergeRequestAdapter createMergeRequestAdapter(
			BitbucketCloudPullRequest.PullRequest pullRequest) {
		return new MergeRequestProvider.MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The identifier pairs the helper's repository name with the pull request id, so
				// ids are scoped to that repository.
				return new MergeRequestIdentifier(clientHelper.getRepositoryName(), pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// Only the exact string OPEN maps to OPEN; any other state, such as MERGED, falls
				// through to OTHER.
				switch (pullRequest.getState()) {
				case "OPEN":
					return EMergeRequestStatus.OPEN;
				default:
					return EMergeRequestStatus.OTHER;
				}
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public Pair<String, String> getSourceBranchAndCommit() throws ServiceCallException {
				try {
					// The hash read from the pull request goes through getFullCommitHash before it
					// is paired with the branch, so the second value of the pair is whatever the
					// helper returns for it.
					String shortenedHash = pullRequest.getSourceCommitHash();
					return Pair.createPair(pullRequest.getSourceBranchName(),
							clientHelper.getFullCommitHash(shortenedHash));
				} catch (StorageException e) {
					throw new ServiceCallException(e);
				}
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getDestinationBranchName();
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(BitbucketCloudPullRequest.PullRequest pullRequest) {
		// The comparison ignores case, so a source repository named Acme/App against a helper name
		// of acme/app counts as the same repository and the method returns false.
		return !clientHelper.getRepositoryName().equalsIgnoreCase(pullRequest.getSourceRepoName());
	}
}
