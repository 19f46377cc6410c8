/*
 * Adapts Bitbucket Cloud pull requests to the generic merge request provider. Fetching goes
 * through the shared client helper, and its StorageException is rewrapped as ServiceCallException.
 * Each pull request is wrapped in an anonymous adapter that reads its fields on demand and turns
 * the state string into a status. The repository name from the helper serves both in identifiers
 * and in the cross-repository check.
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

/**
 * Finds all the pull requests in a potentially remote git repo.
 */
public class BitBucketCloudMergeRequestProvider extends MergeRequestProvider<BitbucketCloudPullRequest.PullRequest> {

	/**
	 * Used as a case label in getStatus, so it has to stay a compile-time constant.
	 */
	private static final String MERGED_STATE = "MERGED";

	/** Helper instance to receive pull requests from a repository. */
	private final BitbucketCloudClientHelper clientHelper;

	public BitBucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper) {
		this.clientHelper = clientHelper;
	}

	@Override
	public List<BitbucketCloudPullRequest.PullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			// Storage failures of the helper are rewrapped, so callers see only
			// ServiceCallException.
			return clientHelper.getAllPullRequests();
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	public BitbucketCloudPullRequest.PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			// Fetches a single pull request by its numeric id and rewraps storage failures the
			// same way as the list call.
			return clientHelper.getPullRequest(id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(BitbucketCloudPullRequest.PullRequest pullRequest) {
		return new MergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The identifier pairs the helper's repository name with the pull request id, so
				// ids from different repositories stay apart.
				return new MergeRequestIdentifier(clientHelper.getRepositoryName(), pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				// A Java string switch throws NullPointerException on a null state, and any state
				// other than "OPEN" or "MERGED" maps to OTHER.
				switch (pullRequest.getState()) {
				case "OPEN":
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
			public SourceBranchAndCommit getSourceBranchAndCommit() throws ServiceCallException {
				try {
					// The hash taken from the pull request is resolved through getFullCommitHash,
					// which can fail with a storage error, so the call sits inside the try.
					String shortenedHash = pullRequest.getSourceCommitHash();
					return new SourceBranchAndCommit(pullRequest.getSourceBranchName(),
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

	/**
	 * Checks whether the pull request originates from another repository.
	 */
	@Override
	protected boolean isCrossRepositoryMergeRequest(BitbucketCloudPullRequest.PullRequest pullRequest) {
		// The names are compared without regard to case, so "Repo" and "repo" count as the same
		// repository, and any other mismatch marks the request as cross-repository.
		return !clientHelper.getRepositoryName().equalsIgnoreCase(pullRequest.getSourceRepoName());
	}
}
