package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/**
 * Synchronizes the pull requests of a Bitbucket Cloud repository. Uses {@link BitbucketCloudClientHelper} to access
 * the pull requests with the credentials of the registered Bitbucket app.
 */
public class BitbucketCloudMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitBucketCloudMergeRequestProvider> {

	/** Git client helper configured with communication data from the registered Bitbucket app. */
	@StepParameterObject
	private final BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper();

	/** {@inheritDoc} */
	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider() {
		// The helper is filled from step parameters by the framework, so it must not be created
		// from scratch here, or it would lose the configured repository and credentials.
		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryName() {
		// Must match the name the provider uses in identifiers, so both read it from the same
		// helper.
		return clientHelper.getRepositoryName();
	}

}
