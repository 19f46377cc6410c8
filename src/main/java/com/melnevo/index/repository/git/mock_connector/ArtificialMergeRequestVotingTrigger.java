/*
 * Builds the same artificial merge request provider as the synchronizer does. Here the values come
 * from the options of the scheduled connector instead of step parameters. The repository location
 * is the credentials' URI joined with the repository name by "/". The branch list is parsed from a
 * single option string. getRepositoryConnector ties this trigger to the ARTIFICIAL_MERGE_REQUEST
 * connector type.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.mock_connector.data.ArtificialMergeRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Annotation trigger for artificial merge requests.
 * Currently, this trigger only creates a {@link ArtificialMergeRequestProvider} but no comments.
 */
public class ArtificialMergeRequestVotingTrigger extends MergeRequestAnnotationTriggerBase<ArtificialMergeRequest> {

	@Override
	protected MergeRequestProvider<ArtificialMergeRequest> createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials are resolved through the global storage system, and only their uri is used
		// below.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector, indexLayer.openGlobalStorageSystem());

		// These keys must match the connector's option names exactly, or the values looked up will
		// not be the configured ones.
		String repositoryIdentifier = schedulingParameters.connector.getOptionValue("Repository identifier");
		String repositoryName = schedulingParameters.connector.getOptionValue("Repository name");
		String defaultBranchName = schedulingParameters.connector.getOptionValue("Default branch name");
		// The option holds the whole branch list as one string, which
		// CollectionOptionDescriptorBase splits into names.
		List<String> branchNames = CollectionOptionDescriptorBase.parseStringToListOfStrings(schedulingParameters.connector.getOptionValue("Branches for artificial merge requests"));
		try {
			return new ArtificialMergeRequestProvider(repositoryIdentifier, credentials.uri + "/" + repositoryName, defaultBranchName, new HashSet<>(branchNames));
		} catch (URISyntaxException | RepositoryException | IOException e) {
			// URI, repository and I/O failures all surface as StorageException, the only checked
			// exception this method declares.
			throw new StorageException(e);
		}
	}

	@Override
	protected void deleteInlineCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {

	}

	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage) throws ServiceCallException {

	}

	@Override
	protected void removeExistingMelnevoMarkersFromDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {

	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) throws StorageException, ServiceCallException {

	}

	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {

	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies which connector's scheduling parameters this trigger handles.
		return ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST;
	}
}
