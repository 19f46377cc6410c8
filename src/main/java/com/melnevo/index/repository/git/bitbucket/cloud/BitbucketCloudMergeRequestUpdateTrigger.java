/*
 * Connects Bitbucket Cloud to the generic merge request update trigger by supplying the two pieces
 * the base class asks for: a merge request provider for a repository and an annotation trigger.
 * The provider is built on a BitbucketCloudClientHelper that reads installations and access tokens
 * from global indexes.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudPullRequest;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Merge request update trigger for Bitbucket Cloud.
 */
public class BitbucketCloudMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<BitBucketCloudMergeRequestProvider, BitbucketCloudPullRequest.PullRequest> {

	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
			String repositoryName) throws StorageException {
		// The project storage argument is not used; both indexes are opened from global storage on
		// every call, and a StorageException while opening them propagates to the caller.
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class));
		return new BitBucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// Returns a new annotation trigger instance on each call.
		return new BitbucketCloudMergeRequestAnnotationTrigger();
	}

}
