package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;

import org.solmerio.engine.index.core.annotations.StepParameterObject;

/**
 * Regularly syncs the status and findings of all currently open merge-request on Bitbucket Cloud to TS.
 */
public class BitbucketCloudMergeRequestSynchronizer extends MergeRequestSynchronizerBase<BitBucketCloudMergeRequestProvider> {

	/** The connection to Bitbucket Cloud. */
	@StepParameterObject
	private final BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper();

	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider() {
		// The helper is filled from step parameters before this is called; each call wraps the
		// same helper in a new provider.
		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}
}
