package com.melnevo.index.user;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Store the branches a user has most recently viewed.
 */
@Index(name = UserRecentlyViewedBranchesIndex.NAME, options = { EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class UserRecentlyViewedBranchesIndex extends UserRecentActivityIndexBase implements IProjectIndex {

	/** Index name */
	public static final String NAME = "user-recently-viewed-branches";

	/** Constructor */
	public UserRecentlyViewedBranchesIndex(IStore store) {
		super(store);
	}

	/** Register that a branch was viewed. */
	public void registerBranchViewed(String username, String branchName) throws StorageException {
		// Branch names are kept per project, because this index is a project index. The newest
		// view comes first and the list is capped by the base class.
		registerItemViewed(username, branchName);
	}

	/**
	 * Returns a list of all branches, in descending order of time of last view, whose view is registered for the
	 * current project which this index is pushed onto.
	 */
	public List<String> getRecentBranches(String username) throws StorageException {
		// An empty list is returned for a user with no registered views.
		return getRecentItems(username);
	}
}
