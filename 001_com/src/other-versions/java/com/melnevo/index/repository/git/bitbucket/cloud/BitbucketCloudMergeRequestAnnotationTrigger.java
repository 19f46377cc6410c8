/*
 * Reports analysis results for a Bitbucket Cloud pull request as a commit status on its latest
 * revision. createMergeRequestProvider builds a BitbucketCloudClientHelper from the global
 * installation and access token indexes and keeps it in a field; createCommitStatus later posts
 * through that same helper, so the provider must be created first. Posting failures are logged
 * rather than thrown, and inline review comments are not posted.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Creates commit status for Bitbucket merge requests (or pull requests in Bitbucket
 * terminology).
 */
public class BitbucketCloudMergeRequestAnnotationTrigger extends
		MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest.PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by createMergeRequestProvider and read by createCommitStatus; it is null until the
	 * provider has been created.
	 */
	private BitbucketCloudClientHelper clientHelper;

	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// The installation and token indexes are global, so they are opened from the global
		// partition rather than a project partition.
		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		clientHelper = new BitbucketCloudClientHelper(getRepositoryName(schedulingParameters.connector),
				globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				globalPartition.openGlobalIndex(AccessTokenIndex.class, null));
		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}

	/**
	 * Sets the commit status in Bitbucket
	 */
	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException {
		// Builds the status from the added findings and a details link, then posts it against the
		// revision of the latest log for the connector.
		CommitStatus status = createCommitStatus(input, schedulingParams.linkProvider);
		try {
			clientHelper.postNewCommitStatus(status, schedulingParams.latestLogForConnector.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			// Errors are only logged, so a failed vote does not stop the trigger.
			LOGGER.error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the commit status.
	 */
	public static CommitStatus createCommitStatus(MergeRequestAnnotationInput input,
												  MelnevoCommitLinkProvider linkProvider) {
		// The status depends only on the number of added findings for voting and the merge request
		// details link built with the given link provider.
		return BitbucketCloudUtils.buildCommitStatus(input.getAddedFindingsForVoting().size(),
				input.createMergeRequestDetailsLink(linkProvider));
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
									 MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) {
		// Inline comments are not posted for Bitbucket Cloud
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies the connector type this trigger handles.
		return ERepositoryConnector.BITBUCKET;
	}
}
