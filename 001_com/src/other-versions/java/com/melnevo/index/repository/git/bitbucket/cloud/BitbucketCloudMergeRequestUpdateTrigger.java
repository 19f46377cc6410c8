/*
 * Supplies the Bitbucket Cloud pieces of a merge request update: a pull request provider built on
 * a client helper for the given repository, and the annotation trigger that posts commit statuses.
 * The helper reads installations and access tokens from the global storage system.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudPullRequest;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for Bitbucket Cloud pull requests.
 */
public class BitbucketCloudMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<BitBucketCloudMergeRequestProvider, BitbucketCloudPullRequest.PullRequest> {

	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider(
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException {
		// Both indexes are opened from the global storage system, mirroring the setup in the
		// annotation trigger.
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null));

		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// A new annotation trigger is returned on each call, so it builds its own client helper
		// when it creates its provider.
		return new BitbucketCloudMergeRequestAnnotationTrigger();
	}
}
