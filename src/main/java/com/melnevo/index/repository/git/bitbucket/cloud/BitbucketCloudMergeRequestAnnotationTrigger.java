/*
 * Posts a Bitbucket Cloud commit status summarising the analysis of a merge request.
 * createMergeRequestProvider has to run before createCommitStatus, because it builds the client
 * helper from the global installation and access token indexes. It stores that helper in a field,
 * and the provider and the later status post both use it. The status carries the number of added
 * findings and a link to the merge request details in Melnevo. The inline comment and description
 * hooks are left empty.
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

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Bitbucket specific sub type of {@link MergeRequestAnnotationTriggerBase}, which contains all interactions with the
 * Bitbucket API to create a commit status for the merge request.
 */
public class BitbucketCloudMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest.PullRequest> {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Client that is used to communicate with a Bitbucket repository. */
	private BitbucketCloudClientHelper clientHelper;

	/** {@inheritDoc} */
	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Both indexes the helper needs are global indexes, so they are opened from the global
		// storage system rather than a project partition.
		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		// The field is assigned here as a side effect; createCommitStatus reads clientHelper, so
		// calling it first would dereference null.
		clientHelper = new BitbucketCloudClientHelper(getRepositoryName(schedulingParameters.connector),
				globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class),
				globalPartition.openGlobalIndex(AccessTokenIndex.class));
		// The provider gets the same helper instance, so fetching and status posting use one
		// repository and one set of credentials.
		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}

	/** {@inheritDoc} */
	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// The status is built by the public static overload below, which has no instance state and
		// needs no helper.
		CommitStatus status = createCommitStatus(input, schedulingParams.linkProvider);

		try {
			// The status is attached to the source head commit of the merge request, not to the
			// target branch.
			clientHelper.postNewCommitStatus(status, input.mergeRequest.sourceHead);
		} catch (IOException e) {
			// An IOException is only logged, so a failed post does not abort the trigger, while
			// StorageException and ServiceCallException still propagate.
			LOGGER.error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Create the commit status with a URL linking to the merge request details in Melnevo.
	 */
	public static CommitStatus createCommitStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) {
		// With three added findings this calls buildCommitStatus(3, link), and BitbucketCloudUtils
		// decides the state and text from that count.
		return BitbucketCloudUtils.buildCommitStatus(input.getAddedFindingsForVoting().size(),
				input.createMergeRequestDetailsLink(linkProvider));
	}

	/** {@inheritDoc} */
	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) {
		// not yet supported
	}

	/** {@inheritDoc} */
	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage)
			throws ServiceCallException {
		// not yet supported
	}

	/** {@inheritDoc} */
	@Override
	protected void removeExistingMelnevoMarkersFromDescription(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// not yet supported
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// not yet supported
	}

	/** {@inheritDoc} */
	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Ties this trigger to the BITBUCKET connector type.
		return ERepositoryConnector.BITBUCKET;
	}
}
