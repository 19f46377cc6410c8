/*
 * Captures the keys of the global user index and user group index as one contribution, so two
 * instances can be compared by which users and groups exist.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Contributor for {@link UserGroupComparisonContribution} instances.
 */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	public UserGroupComparisonContributor(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed);
	}

	/** Creates the user group comparison input. */
	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		// Both indexes are opened from the same global storage system, and only their keys are
		// passed on, not the stored records.
		UserIndex userIndex = getGlobalStorageSystem().<UserIndex> openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().<UserGroupIndex> openGlobalIndex(UserGroupIndex.class);

		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllKeys(), userGroupIndex.getAllKeys());
	}
}
