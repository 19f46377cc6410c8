/*
 * Runs the Bitbucket Server variant of the merge-request update job. createMergeRequestProvider
 * looks up the repository's stored credentials for the Bitbucket Server connector and wraps a
 * client built from them in a provider. execute then either passes one known pull request to the
 * inherited logic or, when the identifier's id is Long.MIN_VALUE, fetches every open pull request
 * of a source branch and processes each in turn. The credential lookup sanitizes the repository
 * name first. Annotation work goes to a Bitbucket-Server-specific trigger.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketServerMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<BitBucketServerMergeRequestProvider, BitbucketServerPullRequest.PullRequest> {

	@Override
	protected BitBucketServerMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
		// This call dispatches to the override below, so only the lookup uses the sanitized name;
		// the provider on the return line still gets the raw repositoryName.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName,
				ERepositoryConnector.BITBUCKET_SERVER);
		// The client's base URI and basic credentials all come from the stored connector
		// credentials.
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);

		return new BitBucketServerMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected void execute(MergeRequestIdentifier identifier, BitBucketServerMergeRequestProvider provider)
			throws ServiceCallException, StorageException {
		// a concrete pull request id was given
		if (identifier.id != Long.MIN_VALUE) {
			// Long.MIN_VALUE acts as the marker for "no id", so any other value, including 0 or a
			// negative id, takes this single-request path.
			super.execute(identifier, provider);
			return;
		}

		// otherwise all open pull requests of the source branch are processed
		String sourceBranchRefId = this.getJobExtraParameter();
		List<BitbucketServerPullRequest.PullRequest> pullRequests = provider.getClient()
				.getOpenPullRequestsForSourceBranch(identifier.repositoryName, sourceBranchRefId);

		// An empty result processes nothing. Each match gets a fresh identifier with its own id
		// and is passed with the already fetched pull request object.
		for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
			MergeRequestIdentifier newIdentifier = new MergeRequestIdentifier(identifier.repositoryName,
					pullRequest.getId());
			super.processMergeRequest(newIdentifier, pullRequest, provider);
		}
	}

	@Override
	protected ExternalCredentials extractCredentials(
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem,
			String repositoryName, ERepositoryConnector connector) throws StorageException {

		// sanitize the repository name before looking up the credentials
		repositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
		// Only the repository name is changed before delegating; the storage systems and connector
		// pass through as given.
		return super.extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName, connector);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// A new trigger instance is returned on each call.
		return new BitbucketServerMergeRequestAnnotationTrigger();
	}
}
